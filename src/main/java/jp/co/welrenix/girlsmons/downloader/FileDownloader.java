/*
 * Downloads one URL into a destination directory on a background thread and reports a state
 * sequence and fractional progress through callbacks. params[0] is the URL and params[1] the file
 * name. Bytes go to the name plus ".tmp" and are renamed to the final name only after the stream
 * ends. A successful run reports Idle, Connecting, Downloading, then Complete. Errors report
 * Failed, FileNotFound or SdcardUnavailable instead. onStateChanged is called on the worker
 * thread, and onProgress is called on the UI thread.
 */
package jp.co.welrenix.girlsmons.downloader;

import android.os.AsyncTask;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends AsyncTask<String, Float, Boolean>
{
	private String mDestination;
	private FileDownloaderCallbacks mCallbacks;
	
	public FileDownloader(String destination, FileDownloaderCallbacks callbacks)
	{
		mDestination = destination;
		mCallbacks = callbacks;
	}
	
	protected void onPreExecute()
	{
		super.onPreExecute();
	}
	
	protected Boolean doInBackground(String... params)
	{
		Boolean success = true;
		
		mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Idle);

		File pathFile = new File(mDestination);
		// The directory tree is created when absent; if that fails the task reports Failed without
		// touching the network.
		if (pathFile.isDirectory() == false && pathFile.mkdirs() == false)
		{
			mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Failed);
			success = false;
		}
		else
		{
			try
			{
				mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Connecting);

				int count;
	            URL url = new URL(params[0]);
	            URLConnection connection = url.openConnection();
	            connection.connect();

	            // getContentLength gives -1 when the server sends no length.
	            int lengthOfFile = connection.getContentLength();
	            // openStream opens its own connection, so the earlier connection serves only to
	            // read the length.
	            InputStream input = new BufferedInputStream(url.openStream(), 512);
	            
	            String filename = params[1];
	            OutputStream output = new FileOutputStream(mDestination + File.separator + filename + ".tmp");

	            int total = 0;
	            byte data[] = new byte[512];
	            
	            mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Downloading);
	            
	            while ((count = input.read(data)) != -1)
				{
	                total += count;
	                // Progress is a fraction of the reported length, e.g. 1024 of 4096 bytes gives
	                // 0.25.
	                publishProgress((float)total / lengthOfFile);
	                output.write(data, 0, count);
	            }

	            output.flush();
	            output.close();
	            input.close();

				File tempFile = new File(mDestination + File.separator + filename + ".tmp");
				File file = new File(mDestination + File.separator + filename);
				tempFile.renameTo(file);

	        }
			catch (MalformedURLException e)
			{
		    	mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Failed);
		    	success = false;
		    }
			catch (FileNotFoundException e)
			{
		    	mCallbacks.onStateChanged(FileDownloaderCallbacks.State.FileNotFound);
		    	success = false;
		    }
			catch (IOException e)
			{
		    	// An I/O error while external storage is unmounted is reported as
		    	// SdcardUnavailable instead of a generic failure.
		    	if (Helpers.isExternalMediaMounted() == false)
		    	{
			    	mCallbacks.onStateChanged(FileDownloaderCallbacks.State.SdcardUnavailable);		    		
		    	}
		    	else
				{
			    	mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Failed);
				}
		    	
		    	success = false;
		    }
			
			if (success == true)
			{
				mCallbacks.onStateChanged(FileDownloaderCallbacks.State.Complete);
			}
		}
		
		return success;
	}
	
	/**
	 * Runs on the UI thread and forwards only the first value of each published batch.
	 */
	protected void onProgressUpdate(Float... progress)
	{
        mCallbacks.onProgress(progress[0]);
	}
	
	protected void onPostExecute(Boolean result)
	{
	}
}
