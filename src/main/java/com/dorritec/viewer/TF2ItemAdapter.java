/*
 * Feeds the grid with items fetched from a JSON feed. The constructor shows a progress dialog and
 * starts DownloadFeedTask, which parses the reply off the UI thread into TF2Items, sorts it and
 * reports progress. Its onPostExecute then dismisses the dialog and calls notifyDataSetChanged so
 * the grid reads the new list; until then getCount is 0 and the grid stays empty. On failure the
 * task stores the reply text or the exception message in the static JsonData and asks the hosting
 * Activity to show BackpackActivity.DIALOG_FAILURE.
 */
package com.dorritec.viewer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class TF2ItemAdapter extends BaseAdapter 
{
	private Context context;
	private ArrayList<TF2Item> TF2Items;
	private static ProgressDialog loadingFeed;
	/**
	 * Read by BackpackActivity's failure dialog; it holds the last non-array reply or exception
	 * message.
	 */
	public static String JsonData;

	public TF2ItemAdapter(Context c) 
	{
		context = c;
		TF2Items = new ArrayList<TF2Item>();
		// The name entered on the username screen serves as the dialog title.
		loadingFeed = ProgressDialog.show(context, UsernameActivity.steamVanityId, "Loading backpack data...");
		
		new DownloadFeedTask().execute("");
	}

	public int getCount() 
	{
		return TF2Items.size();
	}

	public Object getItem(int position) 
	{
		return TF2Items.get(position);
	}

	public long getItemId(int position) 
	{
		// Every item reports id 0, so cells are identified by position only.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) 
	{
		TF2ItemView view;
		
		// A non-null convertView is a recycled cell, so its item is replaced and resetImage
		// redraws the icon and background left over from the previous item.
		if (convertView == null) 
		{  
			view = new TF2ItemView(context, TF2Items.get(position));
			view.setLayoutParams(new AbsListView.LayoutParams(95, 95));
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			view.resetImage();
		} 
		else 
		{  
			view = (TF2ItemView) convertView;
			view.item = TF2Items.get(position);
			view.resetImage();
		}
		
		return view;
	}

	private class DownloadFeedTask extends AsyncTask<String, Integer, Boolean> 
	{
		public Boolean downloadFeed() throws Exception
		{
			publishProgress(10);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet request = new HttpGet("http://dev.backpack.example/refeed.php?id="
					+ URLEncoder.encode(String.valueOf(UsernameActivity.steamVanityId), "UTF-8"));
			HttpResponse response = httpclient.execute(request);
			InputStream is = response.getEntity().getContent();
			Log.i("TF2B", response.getStatusLine().toString());
			Log.i("TF2B", response.getAllHeaders().toString());
			
			String json = generateString(is);
			publishProgress(20);
			// Only a reply that starts as a JSON array counts as success; any other reply, such as
			// an error message, is kept verbatim for the failure dialog.
			if(json.startsWith("["))
			{
				JSONArray baseArray = new JSONArray(json);
				for(int i=0; i < baseArray.length(); i++)
				{
					JSONObject item = baseArray.getJSONObject(i);
					// getInt, getString and getBoolean throw JSONException when a key is missing
					// or has the wrong type, which ends the whole load through doInBackground's
					// catch.
					TF2Item curritem = new TF2Item(
							item.getInt("defindex"), item.getString("item_name"),
							item.getInt("position"), item.getInt("quality"),
							item.getBoolean("is_equipped"), item.getString("icon"),
							item.getString("notes")
							);
					// Commas in notes become line breaks so the dialog shows one note per line;
					// for example "a,b" becomes two lines.
					curritem.notes = curritem.notes.replace(",", "\n");
					TF2Items.add(curritem);
				}
				
				// at this point the feed is fully loaded
				publishProgress(80);

				// Sorts ascending by position, with equal positions comparing as 0; for example
				// positions 5, 2, 9 end up in the order 2, 5, 9.
				Collections.sort(TF2Items, new Comparator<TF2Item>()
				{
				    public int compare(TF2Item a, TF2Item b)
				    {
				    	if( a.position > b.position )
				    		return 1;
				    	else if( a.position < b.position )
				    		return -1;
				    	return 0;
				    }
				});

				publishProgress(100);

				return true;
			}
			else
				JsonData = json; // keep the server's response for the failure dialog
			return false;
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// Runs on the UI thread, which is why downloadFeed reports through publishProgress
			// instead of touching the dialog itself.
			loadingFeed.setProgress(progress[0]);  
		}

		protected void onPostExecute(Boolean result) 
		{
			loadingFeed.dismiss();
			
			// This runs even on failure, so any items parsed before an exception still appear in
			// the grid.
			notifyDataSetChanged();

			if(!result)
				((Activity)context).showDialog(BackpackActivity.DIALOG_FAILURE);
		}

		@Override
		protected Boolean doInBackground(String... urls) 
		{
			try
			{
				return downloadFeed();
			}
			catch(Exception e)
			{
				Log.e("TF2B", String.valueOf(e.getMessage()));
				// The exception message, which may be null, becomes the failure dialog's text.
				TF2ItemAdapter.JsonData = e.getMessage();
				e.printStackTrace();
			}
			return false;
		}
	}


	private String generateString(InputStream stream) 
{
	// Reads the whole stream line by line, adding a newline after each line, and closes the stream
	// even when reading fails; a read error returns whatever text was read up to that point.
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
