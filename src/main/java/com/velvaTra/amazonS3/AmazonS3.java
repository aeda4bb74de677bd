/*
 * Uploads local files to S3 through a hand-built multipart POST over a TLS socket and downloads S3
 * objects to local files over HTTP, reporting each outcome through the S3Task callbacks. Uploads
 * need S3Credentials fetched from the server through WSManager and fail at once without them;
 * getS3UploadParams fetches them and then replays the queued downloads. Downloads are deduplicated
 * by s3FileKey in s3Tasks: the static downloadFile registers a task, resolves its URL (public for
 * profile files, signed otherwise) and hands the transfer to the file handler's executor, and
 * downloadAndSave removes the entry when it ends. Both static entry points act on the instance
 * held by MainApplication's connection, so they share its queue and credentials.
 */
package com.velvaTra.amazonS3;

import com.talsatec.MainApplication;
import com.talsatec.enums.Directory;
import com.talsatec.utils.AppUtils;
import com.talsatec.utils.Logger;
import com.norlelor.WSManager;
import com.norlelor.listeners.OnWSResponseListener;
import com.norlelor.packets.WSPacket;
import com.norlelor.packets.amazons3.WSRequestS3Credentials;
import com.norlelor.packets.amazons3.WSRequestSignedUrl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLSocketFactory;

public class AmazonS3 implements OnWSResponseListener {

	private static final String TAG			  = "AmazonS3";
	private static final int PROGRESS_COMPLETED = 100;
	/**
	 * HTTP and multipart framing both need CRLF line ends, and every header and part boundary
	 * below is written by hand with it.
	 */
	private static final String LINE_FEED = "\r\n";
	/**
	 * Sent as the success_action_status form field, asking S3 to answer a successful POST with
	 * 201.
	 */
	private static final String SUCCESS_ACTION_STATUS = "201";

	/**
	 * Downloads in progress keyed by s3FileKey, at most one task per key; concurrent because
	 * download threads remove entries while callers add them.
	 */
	private Map<String, S3Task> s3Tasks = new ConcurrentHashMap<String, S3Task>();
	/**
	 * Null until the first successful credentials reply, then replaced by each later one.
	 */
	private S3Credentials s3Creds;
	/**
	 * Copied from the credentials; while it is null getS3Url cannot build public profile URLs and
	 * asks for a signed URL instead.
	 */
	private String s3Host;
	
	private AmazonS3()
	{

	}
	
	// factory
	public static AmazonS3 getInstance()
	{
		// Each call builds a fresh instance with an empty queue and no credentials; the static
		// helpers use the connection's instance instead.
		return new AmazonS3();
	}
	
		
	/**
	 * With unexpired credentials the queued downloads are replayed at once; otherwise credentials
	 * are requested and onWSResponse replays them on arrival. Without an authenticated connection
	 * nothing happens and the queue is left as it is.
	 */
	public void getS3UploadParams()
	{
		if(isS3CredentialsValid())
		{
			startDownload();
		}
		else
		{
			WSManager connection = MainApplication.getAuthenticatedConnection();
			if(connection != null)
				connection.getS3UploadParams(this);
		}
	}
	
	private boolean isS3CredentialsValid()
	{
		return s3Creds != null && s3Creds.isValid();
	}
	
	// receives the S3 credentials requested in getS3UploadParams
	@Override
	public void onWSResponse(WSPacket packet)
	{
		// A failed reply is dropped: the old credentials stay and the queue is not replayed.
		if(packet.isSuccess())
		{
			s3Creds = ((WSRequestS3Credentials)packet).getS3Credentials();
			s3Host = s3Creds.s3Host;
			startDownload();
		}
	}
	
	private void startDownload()
	{
		// The queue is cleared before the snapshot's tasks are passed back to downloadFile, so
		// checkDownloadingStatusForTask re-registers each one instead of finding it and treating
		// it as a duplicate.
		MainApplication.getFileHandler().submitTask(new Runnable() {
			
			@Override
			public void run() {
				// copy the list as downloadAndSave runs on background thread
				ArrayList<S3Task> pendingTasks = new ArrayList<S3Task>(s3Tasks.values());
				// clear the download queue so that it can be populated again
				// by different requests or task
				emptyDownloadQueue();
				
				// now run all tasks, as we already have credentials
				for(S3Task task : pendingTasks)
					downloadFile(task);
			}
		});
	}
	
	
	public static void uploadFile(S3Task task)
	{
		AmazonS3 amazonS3 = MainApplication.getConnection().getAmazonS3();
		amazonS3.uploadFileImpl(task);
	}
	
	private void uploadFileImpl(S3Task task)
	{
		// Fails the task at once, without fetching credentials, when they are missing or within
		// five minutes of expiry, or when there is no network.
		if(isS3CredentialsValid() && AppUtils.isConnectingToInternet())
		{
			task.onProgressUpdate(); // update progress
			// fetch raw local file, else get copy from fileManager
			File fileToUpload;
			// A task without localFilePath uploads the file handler's copy for its directory and
			// fileKey.
			if(task.localFilePath == null)
			{
				fileToUpload = MainApplication.getFileHandler().getLocalFile(task.s3Dir, task.fileKey);
			}
			else
			{
				fileToUpload = new File(task.localFilePath);
			}
			
			Socket sock = null;
			try
			{
				SSLSocketFactory sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
				URI s3Uri = URI.create("https://" + s3Creds.s3Host);
				// A host without a port, such as the default bucket host, gives getPort() -1 and
				// so port 443; a host set as name:port uses that port.
				sock = sslSocketFactory.createSocket(s3Uri.getHost(), s3Uri.getPort() < 0 ? 443 : s3Uri.getPort());
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(sock.getInputStream()));
				OutputStream os = sock.getOutputStream();
				
				// The millisecond timestamp varies the boundary per upload; the boundary must not
				// occur inside any part's content.
				String boundary = "------------------------" + System.currentTimeMillis();
				long length = fileToUpload.length();
				
				Directory directory = task.s3Dir;
				String amazonFilePath = task.s3FileKey;
				
				String acl;
				// Profile and thumb objects are public-read, so getS3Url can fetch profile files
				// by plain URL; every other directory stays private.
				switch(task.s3Dir)
				{
					case profile:
					case thumb:
						acl = "public-read";
						break;
					default:
						acl = "private";
				}
					

				// Content-Length is the file size plus each part's framing, built from the same
				// formField and fileFieldHeader strings and getBytes() used when sending, so the
				// byte counts match; adding or removing a field must be done in both places. E.g.
				// the acl part is 2+B+2 bytes of boundary line, 42 of disposition, 4 of blank
				// lines, 7 for private and 2 more: 59+B for a boundary of B bytes.
				length += formField("key", amazonFilePath, boundary).getBytes().length
						+ formField("AWSAccessKeyId", s3Creds.awsKey, boundary).getBytes().length
						+ formField("acl", acl, boundary).getBytes().length
						+ formField("policy", s3Creds.policy, boundary).getBytes().length
						+ formField("signature", s3Creds.signature, boundary).getBytes().length
						+ formField("Content-Type", directory.getMimeType(), boundary).getBytes().length
						+ formField("success_action_status", SUCCESS_ACTION_STATUS, boundary).getBytes().length
						+ fileFieldHeader(boundary).getBytes().length
						+ (LINE_FEED + "--" + boundary + "--").getBytes().length;

				writeLine(os, "POST / HTTP/1.1" + LINE_FEED);
				writeLine(os, "User-Agent: curl/7.35.0" + LINE_FEED);
				writeLine(os, "Host: " + s3Creds.s3Host + LINE_FEED);
				writeLine(os, "Accept: */*" + LINE_FEED);
				writeLine(os, "Expect: 100-continue" + LINE_FEED);
				writeLine(os, "Content-Length: " + length + LINE_FEED);
				writeLine(os, "Content-Type: multipart/form-data; boundary=" + boundary + LINE_FEED);
 				writeLine(os, LINE_FEED);
				// Blocks until S3 answers the headers, normally with the 100 Continue status line,
				// which is only logged; the blank line after it is skipped by the status loop
				// below.
				readLine(reader);
				
				sendFormField(os, "key",                   amazonFilePath,      boundary);
				sendFormField(os, "AWSAccessKeyId",        s3Creds.awsKey,     boundary);
				sendFormField(os, "acl",                   acl,                 boundary);
				sendFormField(os, "policy",                s3Creds.policy,      boundary);
				sendFormField(os, "signature",             s3Creds.signature,   boundary);
				sendFormField(os, "Content-Type",          directory.getMimeType(), boundary);
				sendFormField(os, "success_action_status", SUCCESS_ACTION_STATUS,   boundary);
				
				// The closing delimiter written next begins with the CRLF that ends the file
				// part's body.
				sendFileField(os, fileToUpload, boundary);
				
				writeLine(os, LINE_FEED + "--" + boundary + "--");
				os.flush();

				// The status line follows the rest of the 100 Continue reply, and only a 2xx status
				// means S3 kept the file. The rest of the response is only logged, on another
				// thread, which also closes the socket.
				String status = reader.readLine();
				while(status != null && !status.startsWith("HTTP/"))
					status = reader.readLine();
				ignoreResult(reader, sock);
				// E.g. HTTP/1.1 201 Created matches; a 4xx or 5xx line, or a stream that ends
				// before any status line, fails the task.
				if(status != null && status.matches("HTTP/\\S+ 2\\d\\d.*"))
					task.onTaskCompletion();
				else
					task.onTaskFailed();
			}
			catch(IOException ex)
			{
				Logger.debug(TAG, "uploadFile: ", ex);
				// The socket is closed here because an IOException means ignoreResult, which
				// otherwise closes it, was not reached.
				if(sock != null)
				{
					try
					{
						sock.close();
					}
					catch(IOException closeEx)
					{
						Logger.debug(TAG, "uploadFile: ", closeEx);
					}
				}
				task.onTaskFailed();
			}
		}
		else
		{
			task.onTaskFailed();
		}
		
	}
	
	/**
	 * Streams the file in 16 KiB chunks after its part header, flushing each chunk and logging the
	 * percentage sent; e.g. after 16384 of 65536 bytes it logs 25.0. An empty file writes only the
	 * header, and the loop body with its division by the length never runs.
	 */
	private void sendFileField(OutputStream os, File file, String boundary) throws IOException
	{
		String upload = fileFieldHeader(boundary);
		
		writeLine(os, upload);

		double toWrite = file.length();
		double bytesWritten = 0;
		double progress;
		
		FileInputStream fis = new FileInputStream(file);
		try
		{
		byte[] buf = new byte[1024 * 16];
		int read;
		while((read = fis.read(buf)) != -1)
		{
			os.write(buf, 0, read);
			os.flush();
			
			bytesWritten += read;
			progress = (bytesWritten * 100.0) / toWrite;
			Logger.debug(TAG, "progress: " + progress);
		}
		}
		finally
		{
			// The file stream is closed even when a socket write fails; the exception still
			// reaches uploadFileImpl.
			fis.close();
		}
		os.flush();
	}
	
	/**
	 * The returned count uses the same encoding that uploadFileImpl uses to add this part to
	 * Content-Length.
	 */
	private int sendFormField(OutputStream os, String key, String val, String boundary) throws IOException
	{
		String data = formField(key, val, boundary);
		
		writeLine(os, data);
		return data.getBytes().length;
	}
	
	/**
	 * One text part: boundary line, disposition naming the field, blank line, the value, then
	 * CRLF.
	 */
	private String formField(String key, String val, String boundary)
	{
		return "--" + boundary + LINE_FEED +
				"Content-Disposition: form-data; NAME=\"" + key + "\"" + LINE_FEED + LINE_FEED +
				val + LINE_FEED;
	}
	
	/**
	 * Ends with the blank line after the part headers, so the file bytes written next form the
	 * part body; its length is counted into Content-Length like the text fields.
	 */
	private String fileFieldHeader(String boundary)
	{
		return "--" + boundary + LINE_FEED +
				"Content-Disposition: form-data; NAME=\"file\"; " +
				"filename=\"" + "image.jpg" + "\"" + LINE_FEED +
				"Content-Type: image/png" + LINE_FEED + LINE_FEED;
	}
	
	/**
	 * Reads and logs one response line, blocking until the server sends it or the stream ends.
	 */
	private void readLine(BufferedReader reader) throws IOException
	{
		Logger.debug(TAG, reader.readLine());
	}
	
	/**
	 * Flushes after each write so every header line leaves at once; bytes use the platform default
	 * charset, as does the Content-Length count.
	 */
	private void writeLine(OutputStream os, String data) throws IOException
	{
		os.write(data.getBytes());
		os.flush();
	}
	
	/**
	 * Drains and logs the rest of the upload response on its own thread, so uploadFileImpl reports
	 * the outcome without waiting for the server to close; this thread closes the reader and the
	 * socket when the stream ends.
	 */
	private void ignoreResult(final BufferedReader reader, final Socket sock)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					String readLine;
					while((readLine = reader.readLine()) != null)
						Logger.debug(TAG, readLine);
					
					reader.close();
					sock.close();
				}
				catch(Exception ex)
				{
					Logger.debug(TAG, "ignoreResult: ", ex);
				}
			}
		}.start();
	}
	



	/**
	 * An existing non-empty local file completes the task without network; otherwise the task
	 * joins the queue unless its key is already downloading, then uses a known awsUrl or resolves
	 * one.
	 */
	public static void downloadFile(S3Task task)
	{
		AmazonS3 amazonS3 = MainApplication.getConnection().getAmazonS3();
		File loadedFile = task.getLocalFile();
		if(loadedFile.exists() && loadedFile.length() > 0)
		{
			// remove from the queue
			amazonS3.removeTaskFromDownloadQueue(task.s3FileKey);	
			
			// file is already downloaded
			task.onTaskCompletion();
		}
		else
		{
			// check if this file is already being downloaded
			if(amazonS3.checkDownloadingStatusForTask(task) == false)
			{
				// A null awsUrl, as left by the two-argument downloadFile when offline, sends the
				// task through getS3Url for a fresh URL.
				if(task.awsUrl == null)
				{
					amazonS3.getS3Url(task);	
				}
				else
				{
					amazonS3.downloadFile(task, task.awsUrl);
				}
			}
		}
			
	}
	
	private void getS3Url(final S3Task task)
	{
		if(task.s3Dir == Directory.profile && s3Host != null)
		{
			String awsUrl = String.format(Locale.ENGLISH, "https://%s/%s", s3Host, task.s3FileKey);
			downloadFile(task, awsUrl);
		}
		else
		{
			WSManager connection = MainApplication.getAuthenticatedConnection();
			if(connection == null)
			{
				task.onTaskFailed();
			}
			else
			{
				OnWSResponseListener onWSResponseListener = new OnWSResponseListener() {
					
					@Override
					public void onWSResponse(WSPacket packet) {
						
							// A URL that AppUtils.isNonEmpty rejects fails the task; any other
							// starts the download.
							String awsUrl = ((WSRequestSignedUrl)packet).getAwsUrl();
							if(AppUtils.isNonEmpty(awsUrl))
							{
								downloadFile(task, awsUrl);
							}
							else
								task.onTaskFailed();
						
					}
				};
				
				// False means the request was not sent, so no reply will arrive and the task fails
				// here.
				if(connection.getAWSResourceUrl(task.s3FileKey, onWSResponseListener) == false)
				{
					task.onTaskFailed();
				}
			}
		}
	}
		
	private void downloadFile(final S3Task task, String url)
	{
		// Cleared first so that, when offline, the task keeps no URL and its next attempt resolves
		// a new one through getS3Url.
		task.awsUrl = null;
		if(!AppUtils.isConnectingToInternet())
		{
			task.onTaskFailed();
		}
		else
		{
			task.awsUrl = url;
			
			Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					downloadAndSave(task);
				}
			};
			
			// The transfer runs on the file handler's executor, not on the caller's thread.
			MainApplication.getFileHandler().submitTask(runnable);
		}
	}
	

	
	/**
	 * Any reply other than 200, or any exception, fails the task; a partial file is deleted only
	 * if the output file was opened.
	 */
	private void downloadAndSave(final S3Task task)
	{
		String localFilePath = task.getLocalFilePath();
		task.onProgressUpdate();
		HttpURLConnection conn = null;
		InputStream is = null;
		OutputStream os = null;
		try {
	    	URL imageUrl = new URL(task.awsUrl);
	    	conn = (HttpURLConnection)imageUrl.openConnection();
	    	// Connecting and each read give up after 30 seconds with an exception, which fails the
	    	// task.
	    	conn.setConnectTimeout(30000);
	    	conn.setReadTimeout(30000);
	    	conn.setInstanceFollowRedirects(true);
	    	
	    	is = conn.getInputStream();
	    	// Only 200 writes the file; any other code fails the task and logs the response body.
	    	if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
	    	{
	    		os = new FileOutputStream(localFilePath);

	    		int read;
	    		byte[] buf = new byte[2048];
	    		while((read = is.read(buf)) != -1)
	    			os.write(buf, 0, read);
	    			
	    		os.flush();
	    		os.close();
	    		// Nulled after a clean close so the catch block cannot delete a completed file if
	    		// a later step throws.
	    		os = null;

	    		task.onTaskCompletion();
	    	}
	    	else
	    	{
	    		task.onTaskFailed();
	    		Logger.debug(TAG, "downloadAndSave: " + conn.getResponseCode());
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    		String readLine;
	    		while((readLine = reader.readLine()) != null)
	    			Logger.debug(TAG, "downloadAndSave: " + readLine);
	    	}
	    	
	    	conn.disconnect();
		}
		catch(Exception ex)
		{
			if(os != null)
			{
				try
				{
					os.close();
				}
				catch(IOException closeEx)
				{
					Logger.debug(TAG, "downloadAndSave: ", closeEx);
				}
				new File(localFilePath).delete();
			}
			task.onTaskFailed();
		}
		finally
		{
			if(is != null)
			{
				try
				{
					is.close();
				}
				catch(IOException closeEx)
				{
					Logger.debug(TAG, "downloadAndSave: ", closeEx);
				}
			}
			if(conn != null)
				conn.disconnect();
		}
    	    	
    	// Apart from the already-downloaded case in downloadFile, entries are removed only here,
    	// whatever the outcome; a task failed before reaching this method stays queued until
    	// startDownload clears the queue.
    	removeTaskFromDownloadQueue(task.s3FileKey);
	}
	
	
	/**
	 * Synchronized so two callers for one key cannot both miss the entry and both start a
	 * download. A duplicate is merged into the stored task: its delegate, if any, replaces the
	 * stored one so callbacks go to the newest caller, a non-null awsUrl is copied over, and the
	 * duplicate loses its delegate so it reports nothing. Returns true for a duplicate, false
	 * after registering a new task.
	 */
	private synchronized boolean checkDownloadingStatusForTask(S3Task task)
	{
		boolean isOnGoingRequest = false;
		S3Task storedTask = getTaskForFileKey(task.s3FileKey);
		
		if(storedTask != null)
		{
			// the same file was already chosen to download
			
			// update delegate
			if(task.delegate != null)
			{
				storedTask.delegate = null; // previous delegate gets nullified, as callbacks must be on latest view
				storedTask.delegate = task.delegate;
			}
			
			// sync awsUrl
			if(task.awsUrl != null)
				storedTask.awsUrl = task.awsUrl;
			
			task.delegate = null;
			isOnGoingRequest = true;
		}
		else
		{
			// remember this task as the ongoing request for its file key
			s3Tasks.put(task.s3FileKey, task);
		}
		
		return isOnGoingRequest;
	}
	
	
	private S3Task getTaskForFileKey(String s3FileKey)
	{
		return s3Tasks.get(s3FileKey);
	}
	
	private S3Task removeTaskFromDownloadQueue(String s3FileKey)
	{
		return s3Tasks.remove(s3FileKey);
	}
	
	
	/**
	 * Called only from startDownload, after its snapshot is taken and before those tasks are
	 * queued again.
	 */
	private void emptyDownloadQueue()
	{
		s3Tasks.clear();
	}
	
	
}
