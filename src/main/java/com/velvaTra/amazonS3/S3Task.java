/*
 * Describes one upload or download: where the local file lives, its S3 key and directory, an
 * optional resolved URL, and a delegate told of progress, completion and failure. AmazonS3 fills
 * awsUrl and fires the package-private callbacks, each of which does nothing without a delegate,
 * so a duplicate download whose delegate moved to the queued task stays silent.
 */
package com.velvaTra.amazonS3;

import com.velvaTra.FileHandler;
import com.talsatec.MainApplication;
import com.talsatec.enums.Directory;

import java.io.File;

public class S3Task
{
	// location of src file which needs to be uploaded
	public String localFilePath;
	
	// fileName of uploaded file
	public String s3FileKey;
	/**
	 * Together with s3Dir, picks the file handler's local file when localFilePath is null.
	 */
	public String fileKey;
	public String msgId;
	public boolean isGroup = false;
	
	public String awsUrl;
	public S3TaskDelegate delegate;
	
	public Directory s3Dir;
	
	void onProgressUpdate ()
	{
		if(delegate != null)
			delegate.onProgressUpdate(this);
	}
	
	void onTaskCompletion()
	{
		if(delegate != null)
			delegate.onTaskCompletion(this);
	}
	
	void onTaskFailed()
	{
		if(delegate != null)
			delegate.onTaskFailed(this);
	}
	
	/**
	 * An explicit localFilePath wins; otherwise the file handler maps s3Dir and fileKey to a file,
	 * which is also where downloads are saved.
	 */
	public File getLocalFile()
	{
		File file;
		if(localFilePath != null)
		{
			file = new File(localFilePath);
		}
		else
		{
			FileHandler fileHandler = MainApplication.getFileHandler();
			file = fileHandler.getLocalFile(s3Dir, fileKey);
		}
		
		return file;
	}
	
	String getLocalFilePath()
	{
		return getLocalFile().getPath();
	}
	
	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("S3Task: {\n");
		stringBuffer.append("  localFilePath: ").append(localFilePath).append(",\n");
		stringBuffer.append("  s3FileKey: ").append(s3FileKey).append(",\n");
		stringBuffer.append("  fileKey: ").append(fileKey).append(",\n");
		stringBuffer.append("  msgId: ").append(msgId).append(",\n");
		stringBuffer.append("  awsUrl: ").append(awsUrl).append(",\n");
		stringBuffer.append("  s3Dir: ").append(s3Dir).append(",\n");
		stringBuffer.append("  isGroup: ").append(isGroup).append("\n}");
		return stringBuffer.toString();
	}
	
}
