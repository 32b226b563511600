/*
 * Checked exception type whose four constructors pass an optional message and cause straight
 * through to Exception's matching constructors.
 */
package com.valralor.mobitrip;

public class MobiTripException extends Exception {
	private static final long serialVersionUID = -3168419130665232838L;

	public MobiTripException() {
		super();
	}

	public MobiTripException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public MobiTripException(String detailMessage) {
		super(detailMessage);
	}

	public MobiTripException(Throwable throwable) {
		super(throwable);
	}
}
