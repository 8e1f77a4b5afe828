/*
 * Loads the preload table configuration used by PreLoadData once, when the class initializes, and
 * serves lookups of it by table key.
 */
package com.vellelia.yes.mid.dbcache.preload;

import com.vellelia.yes.common.struct.HashMapIgnoreCase;

import java.lang.reflect.Method;

public class PreLoadSetting {
    static HashMapIgnoreCase<String[][]> oidSource = null;
    static {
    	
        // The settings class is loaded by name through this class's loader and its static
        // no-argument method is invoked. Any exception, including the class being absent, leaves
        // an empty map, so the getters have no configured entries.
        ClassLoader c = PreLoadSetting.class.getClassLoader();
        try {
            Class<?> classz= c.loadClass("com.vellelia.erp.PreLoadBusinessSetting");
            Method m = classz.getMethod("oidSource");
            oidSource=(HashMapIgnoreCase<String[][]>)m.invoke(null);
        } catch (Exception e) {
        	oidSource=new HashMapIgnoreCase<String[][]>();
        }
    }
    
    static HashMapIgnoreCase<String[][]> soidUniqueIndexSecondFieldSource = null;
    static {
        // Same loading as above, for the second-field source.
        ClassLoader c = PreLoadSetting.class.getClassLoader();
        try {
            Class<?> classz= c.loadClass("com.vellelia.erp.PreLoadBusinessSetting");
            Method m = classz.getMethod("soidUniqueIndexSecondFieldSource");
            soidUniqueIndexSecondFieldSource=(HashMapIgnoreCase<String[][]>)m.invoke(null);
        } catch (Exception e) {
        	soidUniqueIndexSecondFieldSource=new HashMapIgnoreCase<String[][]>();
        }
    }
	public static String[][] getOIDSource(String tableKey) {
		return oidSource.get(tableKey);
	}
	
	public static String[][] getSOIDUniqueIndexSecondField(String tableKey){
		return soidUniqueIndexSecondFieldSource.get(tableKey);
	}
}
