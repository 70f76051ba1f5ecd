/*
 * Downloads a zip archive of item icons in the background and unpacks each entry into
 * BackpackActivity.baseImageFolder, where TF2ItemView and the item dialog later look icons up by
 * file name. The caller in UsernameActivity shows the static downloadingImages progress dialog
 * before execute, and onPostExecute dismisses it, so that field must be set before this task
 * starts.
 */
package com.dorritec.viewer;

import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadImagesTask extends AsyncTask<String, Integer, Boolean>
{
	@Override
	protected Boolean doInBackground(String... urls) 
	{
		try
		{
			Log.i("TF2B","Downloading and extracting image zip...");
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet("http://backpack.example/downloads/images.zip");
			HttpResponse response = httpclient.execute(request);
			InputStream is = response.getEntity().getContent();
			
			// Open the compressed ZIP file
			ZipInputStream zis = new ZipInputStream(is);
			
			ZipEntry ze;
			
			// The folder is created if needed before canonical paths are resolved against it.
			File dir = new File(BackpackActivity.baseImageFolder);
			dir.mkdirs();
			// The trailing separator makes the prefix test below match only paths inside the
			// folder, not a sibling folder whose name merely starts the same way.
			String basePath = dir.getCanonicalPath() + File.separator;
			
			int counter = 0;
			while ((ze = zis.getNextEntry()) != null) 
			{
				counter++;
				// Entry names may contain subfolders or ".." segments; getCanonicalPath resolves
				// them before the check, and entries that land outside the folder are skipped.
				String filename = BackpackActivity.baseImageFolder + ze.getName();
				
				File file = new File(filename);
				if (!file.getCanonicalPath().startsWith(basePath))
				{
					Log.w("TF2B", "Skipping entry outside image folder: " + ze.getName());
					continue;
				}
				file.createNewFile();
				
				OutputStream output = new FileOutputStream(filename);
				Log.i("TF2B", filename);
				
				// reading and writing
				int len;
				byte[] buffer = new byte[1024];
				
				
				try
				{
					// ZipInputStream.read returns -1 at the end of the current entry, so this loop
					// copies one entry and leaves the stream ready for the next getNextEntry.
					while ((len = zis.read(buffer)) > 0)
					{ 
					   output.write(buffer, 0, len);
					}
				}
				finally
				{
					output.close();
				}
			}

			Log.i("TF2B","Finished extracting.");
			
			zis.close();
			Looper.loop();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}

	protected void onPostExecute(Boolean result) 
	{
		UsernameActivity.downloadingImages.dismiss();
	}

	private String generateString(InputStream stream) 
	{
		InputStreamReader inputStreamReader = new InputStreamReader(stream);
		BufferedReader reader = new BufferedReader(inputStreamReader);
		StringBuilder sb = new StringBuilder();

		String line = null;
		try
		{
		while ((line = reader.readLine()) != null) 
		{
			sb.append(line + "\n");
		}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	
}
