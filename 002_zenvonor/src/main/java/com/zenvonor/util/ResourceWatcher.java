/*
 * A watcher contract: start and stop it, and add or remove ResourceListener instances.
 */
package com.zenvonor.util;

public interface ResourceWatcher 
{
	public void start();
	public void addListener(ResourceListener l);
	public void removeListener(ResourceListener l);
	public void stop();
}
