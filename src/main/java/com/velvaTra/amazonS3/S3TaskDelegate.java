/*
 * Receives progress, completion and failure reports for an S3Task.
 */
package com.velvaTra.amazonS3;

public interface S3TaskDelegate
{
	public void onProgressUpdate(S3Task task);
	public void onTaskCompletion(S3Task task);
	public void onTaskFailed(S3Task task);
}
