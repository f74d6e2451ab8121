/*
 * Single query that lets running work check whether it has been cancelled.
 */
package de.ixnovo.Basics;

public interface IB2Thread
	{
	boolean isCancelled();
	}
