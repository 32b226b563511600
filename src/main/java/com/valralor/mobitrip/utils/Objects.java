/*
 * Null-safe equality that treats objects of different runtime classes as unequal before calling
 * equals.
 */
package com.valralor.mobitrip.utils;

public class Objects {

	public static boolean eq(Object a, Object b) {

		if(a == null && b == null) {

			return true;
		}
		
		if(a == null || b == null) {

			return false;
		}
		
		if(!a.getClass().equals(b.getClass())) {

			return false;
		}
		
		return a.equals(b);
	}
}
