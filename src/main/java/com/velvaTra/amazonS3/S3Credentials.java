/*
 * Holds the server-issued upload policy, signature and access key, the S3 host they target, and
 * their arrival time, which limits how long they count as valid.
 */
package com.velvaTra.amazonS3;

public final class S3Credentials
{
	private static final long ONE_HOUR = (60 * 60 * 1000);
	private static final long FIVE_MINUTES = (5 * 60 * 1000);
	private static final long ONE_MINUTE = (60 * 1000);
	
	final String policy;
	final String signature;
	final String awsKey;
	final String s3Host;
	
	private long queryTime;
	
	public S3Credentials(String policy, String signature, String bucket, String awsKey)
	{
		queryTime = 0;
		this.policy = policy;
		this.signature = signature;
		this.awsKey = awsKey;
		
		queryTime = System.currentTimeMillis();
		// A wafer.s3.host system property overrides the default bucket host.
		s3Host = System.getProperty("wafer.s3.host", bucket + ".s3.amazonaws.com");
	}
	
	/**
	 * Valid for 55 minutes: after 54 minutes 6 remain and it holds, after 56 only 4 remain and it
	 * fails.
	 */
	public boolean isValid()
	{
		long expiryTime = queryTime + ONE_HOUR;		
		return (expiryTime - System.currentTimeMillis()) >= FIVE_MINUTES;
	}
		
}
