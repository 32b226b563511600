package com.valralor.mobitrip;

import java.util.concurrent.atomic.AtomicInteger;

public class UniqueViewIdGenerator {
	private static volatile AtomicInteger val = new AtomicInteger(0);

	/**
	 * Ids start at 0 and increase by one on each call; the atomic counter keeps them unique across
	 * threads.
	 */
	public static int getId() {
		return val.getAndIncrement();
	}

}
