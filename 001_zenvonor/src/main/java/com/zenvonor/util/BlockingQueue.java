package com.zenvonor.util;

import java.util.LinkedList;

/** 
 * Synchronized thread blocking queue. BlockingQueue is implemented with a linked list.
 * When enqueue() is called the given object is added to the front
 * of the linked list and when dequeue() is called an object is removed from the end of the
 * linked list.
 * 
 */ 
	
public class BlockingQueue 
{
	/**
	 * Items are added at the front and removed from the back, so they come out first in, first
	 * out.
	 */
	private LinkedList mQueue;
	
	public BlockingQueue() 
	{
		mQueue = new LinkedList();
	}
	
	@SuppressWarnings("unchecked")
	public Object dequeue() throws InterruptedException
	{
		synchronized (this) 
		{
			// Waiting in a loop guards against spurious wakeups. An interrupt ends the wait with
			// InterruptedException.
			while (mQueue.size() == 0) 
			{
				// if empty then wait until an object is available.
				wait();
			}
			return mQueue.removeLast();
		}
	}
	
	@SuppressWarnings("unchecked")
	public void enqueue(Object inObject) 
	{
		synchronized (this) 
		{
			mQueue.addFirst(inObject);
			// A single notify is enough, because each enqueue makes exactly one item available to
			// one waiting consumer.
			this.notify();    // any threads waiting for any object?
		}
	}
}
