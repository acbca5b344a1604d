/*
 * A Runnable that callers can also ask to stop through cancel.
 */
package net.melsafen.jhub.jstore.service;

public abstract class ServiceTask implements Runnable {
	
	public abstract void cancel(); 
	
}
