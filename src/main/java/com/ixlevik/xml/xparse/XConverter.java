package com.ixlevik.xml.xparse;

import com.ixlevik.xml.XMLLogger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * A class that converts a string to another type and vice versa. 
 * A method called <i>stringToSomeType(String str)</i> will be used to convert
 * strings to objects of type <i>SomeType</i>
 * For example:
 * <pre>
 *  public String stringToString(String str){
 *      return str;
 *  }
 *  
 *  public SomeType stringToSomeType(String str){
 *      //insert code here
 *  }
 * </pre>
 *
 */
public class XConverter implements Serializable{
	
	private static final long serialVersionUID = 350137553642763238L;
	//the default date pattern
	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd";
	/**
	 * Converts a string to a specific type. This method will first
	 * call the type conversion method <i>stringToSomeType(String strSomeType, SomeType dummy)</i>
	 * (if such exists). If there is no such method it will call <i>stringToSomeType(String strSomeType)</i>
	 * @param strT - the string to convert
	 * @param clsT - the class of the desired type
	 * @return the converted value, or null if either argument is null
	 */
	public <T> T stringTo(String strT, Class<T> clsT){
		if(strT == null || clsT == null)
			return null;
		// The name comes from the simple class name, e.g. Long.class gives "stringToLong".
		String methodName = "stringTo" + clsT.getSimpleName();
		// The (String, type) overload is tried first so that types sharing a simple name, such as
		// java.sql.Date and java.util.Date, can each have their own converter; the second argument
		// only selects the overload.
		Method method = ObjectUtilities.findMethod(this.getClass(),methodName,XConverter.class,String.class,clsT); 
		Object result = null;
		if(method == null){
			method = ObjectUtilities.findMethod(this.getClass(),methodName,XConverter.class,String.class);
			result = ObjectUtilities.safeInvoke(method, this, strT);
		}
		else{
			// null fills the selector parameter, whose value is never read.
			result = ObjectUtilities.safeInvoke(method, this, strT,null);
		}
			
		return clsT.cast(result);
		
	}
	
	/** 
	 * Converts an instance of type T to string. This method will call the type conversion method <i> someTypeToString(SomeType someType)</i> (if such exists)
	 * @param t - the object to convert
	 * @return the string value, or null if t is null
	 */
	public <T> String toString(T t){
		if(t == null)
			return null;
		String className = t.getClass().getSimpleName();
		// Lowercasing the first letter turns "Long" into "longToString".
		className = className.substring(0,1).toLowerCase() + className.substring(1);
		String methodName = className + "ToString";
		// Lookup uses the runtime class, so a java.sql.Date goes to the dateToString overload for
		// java.sql.Date.
		Method method = ObjectUtilities.findMethod(this.getClass(),methodName,XConverter.class,t.getClass());
		return (String) ObjectUtilities.safeInvoke(method, this,t);
	}
	/**
	 * Validates if a value is converted correctly forth and back
	 * @param strT - the string value
	 * @param clsT - the class of the corresponding type
	 * @return true if the round trip yields the original string
	 */
	public <T> boolean validateConversion(String strT, Class<T> clsT){
		T t = stringTo(strT, clsT);
		String result = toString(t);
		// Non-canonical text fails the round trip, e.g. "007" as Integer becomes 7 and then "7".
		return ObjectUtilities.equals(strT,result);
	}
	
	//basic type converters
	public String stringToString(String strT){
		return strT;
	}
	
	public String longToString(Long l){
		return l == null ? null : String.valueOf(l);
	}
	
	public Long stringToLong(String strLong){
		try{
			// Long.parseLong also throws NumberFormatException on null, so null input returns null
			// here.
			return Long.parseLong(strLong);
		}catch (NumberFormatException e) {
			return null;
		}
	}
	
	public String integerToString(Integer i){
		return i == null ? null : String.valueOf(i);
	}
	
	public Integer stringToInteger(String strInteger){
		try{
			return Integer.parseInt(strInteger);
		}catch (NumberFormatException e) {
			return null;
		}
	}
	
	public String dateToString(java.util.Date date){
		if(date == null)
			return null;
		DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		return df.format(date);
	}
	
	public java.util.Date stringToDate(String strDate){
		if(ObjectUtilities.isNotEmpty(strDate)){
			DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
			try {
				// SimpleDateFormat is lenient by default, so month 13 rolls into the next year,
				// and trailing text after the date is ignored.
				return df.parse(strDate);
			} catch (Exception pe) {
				XMLLogger.warn("Failed to parse date " + strDate, pe);
	        }
	        return null;
		}
    	return null;
	}
	
	public String dateToString(java.sql.Date date){
		if(date == null)
			return null;
		DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
		return df.format(date);
	}
	
	public java.sql.Date stringToDate(String strDate, java.sql.Date dummyDate){
		if(ObjectUtilities.isNotEmpty(strDate)){
			DateFormat df = new SimpleDateFormat(DEFAULT_DATE_PATTERN);
			try {
				return new java.sql.Date(df.parse(strDate).getTime());
			} catch (Exception pe) {
				XMLLogger.warn("Failed to parse date " + strDate, pe);
	        }
	        return null;
		}
    	return null;
	}
	
	public String booleanToString(Boolean b){
		if(b == null)
			return null;
		return b.toString();
	}
	
	public Boolean stringToBoolean(String strBoolean){
		if(ObjectUtilities.isNotEmpty(strBoolean)){
			// Any text other than "true", ignoring case, yields false rather than null.
			return Boolean.parseBoolean(strBoolean);
		}
		return null;
	}

	public String bigDecimalToString(java.math.BigDecimal d){
		// plain notation: xs:decimal has no exponent
		return d == null ? null : d.toPlainString();
	}

	public java.math.BigDecimal stringToBigDecimal(String strDecimal){
		try{
			return new java.math.BigDecimal(strDecimal);
		}catch (NumberFormatException e) {
			return null;
		}
	}

	public String bigIntegerToString(java.math.BigInteger i){
		return i == null ? null : i.toString();
	}

	public java.math.BigInteger stringToBigInteger(String strInteger){
		try{
			return new java.math.BigInteger(strInteger);
		}catch (NumberFormatException e) {
			return null;
		}
	}

	public String byteToString(Byte b){
		return b == null ? null : String.valueOf(b);
	}

	public Byte stringToByte(String strByte){
		try{
			return Byte.parseByte(strByte);
		}catch (NumberFormatException e) {
			return null;
		}
	}

}
