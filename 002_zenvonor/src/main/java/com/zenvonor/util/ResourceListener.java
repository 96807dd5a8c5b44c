package com.zenvonor.util;

public interface ResourceListener 
{	
	/**
	 * For start and stop, arg depends on the watcher, as for onAdd.
	 */
	public void onStart(Object resource, Object arg);
	public void onStop(Object resource, Object arg);
	
	/**
	 * @param resource the thing changed
	 * @param arg an arbitrary argument, depending upon the origin of the call.
	 */
	public void onAdd(Object resource, Object arg);
	/**
	 * Same argument contract as onAdd.
	 */
	public void onChange(Object resource, Object arg);
	public void onDelete(Object resource, Object arg);
	
}
