/*
 * Shares one static lock so implementing install actions run installs serially.
 */
package com.valralor.mobitrip.instaling;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public interface InstallLockInterface {

	public static final Lock lock = new ReentrantLock();

}
