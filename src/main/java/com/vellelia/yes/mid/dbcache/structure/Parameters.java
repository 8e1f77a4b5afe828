/*
 * Holds query argument values in a plain array so they can serve as a cache key. wrap copies any
 * QueryArguments into one, and hashCode and equals compare the values. The type queries report
 * that no SQL types are supplied.
 */
package com.vellelia.yes.mid.dbcache.structure;

import com.vellelia.yes.mid.connection.dbmanager.PSArgs;
import com.vellelia.yes.mid.connection.dbmanager.QueryArguments;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Parameters implements QueryArguments {
	private final Object[] arguments; 
	public Parameters(int size) {
		super();
		arguments = new Object[size];
	}
	 
	/**
	 * A Parameters instance is returned as is, not copied; any other input is copied value by
	 * value.
	 */
	public static Parameters wrap(QueryArguments argumentsObj) {
		if (argumentsObj == null) {
			return null;
		}
		if (argumentsObj instanceof Parameters) {
			return (Parameters) argumentsObj;
		}
		
		int size = argumentsObj.size();
		Parameters parameters = new Parameters(size);
		Object[] arguments =  parameters.arguments;
		for (int i=0; i<size; i++) {
			arguments[i] = argumentsObj.get(i);
		}
		return parameters;
	}
	
	@Override
	public int size() {
		return arguments.length;
	}

	@Override
	public Object get(int index) {
		return arguments[index];
	}
	
	/**
	 * Values should be set before the object is hashed, because the cached hash is not recomputed.
	 */
	public void set(int index,Object object) {
		arguments[index] = object;
	}

	@Override
	public boolean supportType() {
		return false;
	}

	@Override
	public int getType(int index) {
		return -1;
	}
	
	/**
	 * Zero marks the hash as not yet computed, so values whose hash works out to zero are rehashed
	 * on every call.
	 */
	private int hashCode = 0;
	
    @Override
    public int hashCode() {
    	if (hashCode == 0) {
	        if (arguments != null) {
	        	// Example: arguments [1, null] give 2, then 2*31+1 = 63, then 63*31+0 = 1953.
	        	hashCode = arguments.length;
	            for (Object obj : arguments) {
	            	hashCode = hashCode * 31 + ((obj == null) ? 0 : obj.hashCode());
	            }
	        } else {
	        	hashCode = -1;
	        } 
    	} 
    	return hashCode;
    }
    
    @Override
    public boolean equals(Object obj) {
    	if(obj == null || !(obj instanceof Parameters)) {return false;}
    	Object[] thisArguments = this.arguments;
    	Object[] otherArguments = ((Parameters)obj).arguments;
    	if (thisArguments == otherArguments) {
            return true;
        }
        if (thisArguments == null || otherArguments == null || thisArguments.length != otherArguments.length) {
            return false;
        }

        // Elements are compared from last to first, and the first mismatch ends the check.
        for (int i = thisArguments.length - 1; i >= 0; i--) {
            if (!isSame(thisArguments[i],otherArguments[i])) { return false; }
        }
        return true;
    }
    
    
    
    private boolean isSame(Object obj1,Object obj2) {
    	if(obj1 == obj2) {
    		return true;
    	}
    	if(obj1==null||obj2==null) {
    		return false;
    	}
    	// Values match only when both have the same supported class and are equal. So Integer 1
    	// and Long 1 differ, and BigDecimal 1.0 and 1.00 differ by scale.
    	if(obj1 instanceof Integer) {
    		if(obj2 instanceof Integer&&obj1.equals(obj2)) {
    			return true;
    		}
    		return false;
    	}
    	else if(obj1 instanceof Long) {
    		if(obj2 instanceof Long&&obj1.equals(obj2)) {
    			return true;
    		}
    		return false;
    	}
    	else if(obj1 instanceof String) {
    		if(obj2 instanceof String&&obj1.equals(obj2)) {
    			return true;
    		}
    		return false;
    	}
    	else if(obj1 instanceof BigDecimal) {
    		if(obj2 instanceof BigDecimal&&obj1.equals(obj2)) {
    			return true;
    		}
    		return false;
    	}
    	else if(obj1 instanceof java.sql.Timestamp) {
    		if(obj2 instanceof java.sql.Timestamp&&obj1.equals(obj2)) {
    			return true;
    		}
    		return false;
    	}
    	else if(obj1 instanceof java.sql.Date) {
    		if(obj2 instanceof java.sql.Date&&obj1.equals(obj2)) {
    			return true;
    		}
    		return false;
    	}
    	else {
    		// Any other non-null type that is not the very same object throws here, so equals
    		// throws rather than returning false.
    		throw new RuntimeException("不支持的类型比较，"+obj1.getClass().getName());
    	}
    }
    
    public static List<Parameters> wrapList(List<PSArgs> argumentsObjs) {
    	// A null list gives null; each element goes through wrap.
    	if(argumentsObjs==null) return null;
    	List<Parameters> result =  new ArrayList<Parameters>(argumentsObjs.size());
    	for(QueryArguments arguments:argumentsObjs) {
    		result.add(Parameters.wrap(arguments));
    	}
    	return result;
    }

    @Override
    public String toString() {
    	return Arrays.toString(arguments);
    }
}
