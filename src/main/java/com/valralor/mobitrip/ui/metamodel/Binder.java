/*
 * Copies property values between objects by reflection, deriving accessor names from property
 * names: the getter comes from the declared field's type (boolean gives an "is" prefix), and the
 * setter is looked up by an exact parameter type. Null or empty objects and property names make
 * the getvalue and synch variants return quietly. Every reflection failure is logged and rethrown
 * wrapped in a RuntimeException.
 */
package com.valralor.mobitrip.ui.metamodel;

import com.valralor.mobitrip.MTLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Binder {
	
	/**
	 * Uses the field's name and type only to build the getter name; getMethod finds public
	 * methods, including inherited ones.
	 */
	public static Object getvalue(Object from, Field field){
		try {
			Method getter = from.getClass().getMethod(getGetterName(field.getName(), field.getType()));
			return getter.invoke(from);
		} catch (Exception e) {
			MTLog.e("get value", e.getMessage());
			throw new RuntimeException(e);
		}		
	}
	
	/**
	 * The setter's parameter must match the field's type exactly: an int field count needs
	 * setCount(int).
	 */
	public static void setValue(Object value, Field toField, Object toObject){
		try {
			Method setter =  toObject.getClass().getMethod(getSetterName(toField.getName()), toField.getType());
			setter.invoke(toObject, value);
		} catch (Exception e) {
			MTLog.e("set value failed", "Error", e);
			throw new RuntimeException(e);
		}
	}
	
	public static Object getvalue(Object from, String fromProperty){
		try {
			if(from == null || fromProperty == null || fromProperty.length() == 0)
				return null;
			// getDeclaredField searches only the object's own class, so a property declared in a
			// superclass throws here.
			Field fromFiled = from.getClass().getDeclaredField(fromProperty);
			Method getter = from.getClass().getMethod(getGetterName(fromProperty, fromFiled.getType()));
			return getter.invoke(from);
		} catch (Exception e) {
			MTLog.e("get value", e.getMessage());
			throw new RuntimeException(e);
		}		
	}
	
	public static void synch(Object from, String fromProperty, Object to, String toProperty){
		synch(from, fromProperty, to, toProperty, null, null);
	}

	/**
	 * The source property must be a field declared on from's own class, read through its getter.
	 * With no transformator, the setter's parameter type is that field's type unless
	 * setterSignature overrides it.
	 */
	public static <F,T, I> void synch(I from, String fromProperty, Object to, String toProperty, Transformator<F,T> transformator, Class<?> setterSignature){
		try {
			if(from == null || to == null || fromProperty == null || toProperty == null ||
					fromProperty.length() == 0  ||toProperty.length() == 0)
				return;
			Field fromFiled = from.getClass().getDeclaredField(fromProperty);
			Method getter = from.getClass().getMethod(getGetterName(fromProperty, fromFiled.getType()));
			if(transformator == null){
				if(setterSignature == null){
					Method setter =  to.getClass().getMethod(getSetterName(toProperty), fromFiled.getType());
					setter.invoke(to, getter.invoke(from));
				}else{
					Method setter =  to.getClass().getMethod(getSetterName(toProperty), setterSignature);
					setter.invoke(to, getter.invoke(from));				
				}
			}else{
				// With a transformator, the setter is found by the result's runtime class, so a
				// transformed Integer won't match setX(int) unless setterSignature is int.class; a
				// null result throws and is wrapped.
				F org = (F) getter.invoke(from);
				T val = transformator.transform(org);
				if(setterSignature == null){ 
					Method setter =  to.getClass().getMethod(getSetterName(toProperty),val.getClass() );
					setter.invoke(to, val);
				}else{
					Method setter =  to.getClass().getMethod(getSetterName(toProperty), setterSignature );
					setter.invoke(to, val);				
				}
			}
			
		} catch (Exception e) {
			MTLog.e("Synch filed", e.getMessage());
			throw new RuntimeException(e);
		}
	}
	
	public static void synch(Object value, Object to, Field toProperty){
		synch(value, to, toProperty.getName(), null, null);	
	}

	public static void synch(Object value, Object to, String toProperty){
		synch(value, to, toProperty, null, null);
	}
	
	public static void synch(Object value, Object to, String toProperty, Transformator transformator){
		synch(value, to, toProperty, transformator, null);
	}
	
	public static void synch(Object value, Object to, String toProperty, Class<?> setterSignature){
		synch(value,  to, toProperty, null, setterSignature);
	}
	
	/**
	 * Sets a ready value rather than reading one; without setterSignature the setter is matched by
	 * value's runtime class, so a null value fails and primitive setters need an explicit
	 * signature.
	 */
	public static void synch(Object value, Object to, String toProperty, Transformator transformator, Class<?> setterSignature){
		try {
			if(to == null || toProperty == null || toProperty.length() == 0)
				return;
			if(transformator == null){
				if(setterSignature == null){
					Method setter =  to.getClass().getMethod(getSetterName(toProperty), value.getClass() );
					setter.invoke(to, value);
				}else{
					Method setter =  to.getClass().getMethod(getSetterName(toProperty), setterSignature );
					setter.invoke(to, value);				
				}
			}else{
				Object val = transformator.transform(value);
				if(setterSignature == null){ 
					Method setter =  to.getClass().getMethod(getSetterName(toProperty),val.getClass() );
					setter.invoke(to, val);
				}else{
					Method setter =  to.getClass().getMethod(getSetterName(toProperty), setterSignature );
					setter.invoke(to, val);				
				}
			}
			
		} catch (Exception e) {
			MTLog.e("Synch filed", e.getMessage());
			throw new RuntimeException(e);
		}	
	}
	
	/**
	 * "enabled" of type boolean gives "isEnabled", "name" of type String gives "getName"; an empty
	 * name throws ArrayIndexOutOfBoundsException.
	 */
	private static String getGetterName(String propertyName, Class<?> type){
		Character firstChar = propertyName.toCharArray()[0];
		String getterName = null;
		if(type.equals(Boolean.class) || type.equals(boolean.class)){//boolean
			getterName = "is"; 
		}else
			getterName = "get";	
		String getter =  getterName.concat(""+Character.toUpperCase(firstChar))+propertyName.substring(1, propertyName.length());
		return getter;
	}
	
	/**
	 * Capitalises the first character and prefixes "set": "speed" becomes "setSpeed".
	 */
	private static String getSetterName(String propertyName){
		Character firstChar = propertyName.toCharArray()[0];
		String getterName = "set"; 

		String getter =  getterName.concat(""+Character.toUpperCase(firstChar))+propertyName.substring(1, propertyName.length());
		return getter;
	}
	
	
	
}
