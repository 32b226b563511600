/*
 * Runs one breakable action per owner at a time on a cached thread pool that all managers share;
 * starting a new action first calls breakAction on the previous one.
 */
package com.valralor.mobitrip.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class SingleActionManager<E> {

	private static Executor executor = Executors.newCachedThreadPool();
	
	private ActionBreakable<E> breakableAction;
	private volatile boolean isWorking;
	
	private E owner;
	
	public SingleActionManager(E owner) {
		
		this.owner = owner;
	}
	
	public synchronized void executeAction(final ActionBreakable<E> breakableAction) {
		
		stopCurrentAction();
		
		this.breakableAction = breakableAction;
		
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				
				// Set only once the pool thread starts, so isWorking can still read false just
				// after executeAction returns.
				isWorking = true;
				
				breakableAction.doIt(owner);
				
				isWorking = false;
				
			}
		});
	}
	
	public synchronized void stopCurrentAction() {
		
		if(breakableAction != null) {
			
			breakableAction.breakAction();
		}
		
		isWorking = false;
	}
	
	public synchronized void stopManager() {
		
		stopCurrentAction();
	}
	
	public boolean isWorking() {
		
		return isWorking;
	}
	
}
