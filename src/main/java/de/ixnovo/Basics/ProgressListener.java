/*
 * Receives progress as a subject label together with the current and maximum count.
 */
package de.ixnovo.Basics;

public interface ProgressListener
	{
	void onProgress (String subject, int current, int max);
	}
