/*
 * Group field whose defaults are the remainders of a modulus: ModPara must be at least 1, and
 * getDefaultValues returns 0 to ModPara minus one, such as 0, 1, 2 for 3, or an empty array before
 * ModPara is set.
 */
package com.vellelia.yes.mid.mysqls.group;

public class SysGroupField extends LongGroupField {
	private int modPara = 0;
	
	public int getModPara() {
		return modPara;
	}
	public void setModPara(int modPara) {
		if(modPara<1) {
			throw new RuntimeException("SysGroupField标签中ModPara属性必须大于0");
		}
		this.modPara = modPara;
	}
	public SysGroupField(String key) {
		super(key);
	}
	@Override
	public Long[] getValues(Long start, Long end) {
		
		return null;
	}
	
	@Override
	public void setDefaultValues(String defaultValues) {
		
	}
	
	public Long[] getDefaultValues() {
		Long[] result = new Long[modPara];
		for(int i = 0;i<modPara; i++) {
			result[i] = (long) i;
		}
		return result;
	}

}
