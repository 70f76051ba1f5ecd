/*
 * Entry screen where the user types a name; after a connectivity check it opens BackpackActivity.
 * The name goes into the static steamVanityId, which TF2ItemAdapter reads for its request and
 * dialog title, and into this activity's private preferences so the next launch prefills the
 * field. A separate button starts DownloadImagesTask after storing its progress dialog in
 * downloadingImages, which that task dismisses. The first launch shows a one-time tutorial dialog.
 */
package com.dorritec.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

public class UsernameActivity extends Activity 
{
	private View.OnClickListener resetButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Must be assigned before execute, because DownloadImagesTask.onPostExecute dismisses
			// this static dialog.
			downloadingImages = ProgressDialog.show(
					UsernameActivity.this, "Downloading images", "Sit tight, this might take a bit...");
	
			new DownloadImagesTask().execute();
		}
	};
	
	/**
	 * Static so that DownloadImagesTask, which holds no reference to this Activity, can reach it.
	 */
	public static ProgressDialog downloadingImages;
	
	static final int DIALOG_TUTORIAL = 2;
	static final int DIALOG_INTERNET = 3;

	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	public static String steamVanityId;

	private View.OnClickListener submitButtonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			AutoCompleteTextView tv = (AutoCompleteTextView) findViewById(R.id.SteamField);
			// Stored before the connectivity check, so the static name changes even when this
			// attempt stops at the error dialog.
			steamVanityId = tv.getText().toString();

			ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

			NetworkInfo mobile = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE), wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// The error shows only when both mobile and Wi-Fi are absent or disconnected; either
			// one connected or connecting lets the user through.
			if ((mobile == null || !mobile.isConnectedOrConnecting()) && (wifi == null || !wifi.isConnectedOrConnecting())) 
			{
				showDialog(DIALOG_INTERNET);
			}
			else
			{		
				// save the name that was last successfully entered
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("username", steamVanityId);
				editor.commit();

				Intent i = new Intent();
				i.setClass(UsernameActivity.this, BackpackActivity.class);
				startActivity(i);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) 
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// Cleared on every launch; the field is prefilled from preferences, but steamVanityId only
		// takes a value when the user submits.
		steamVanityId = "";

		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		String lastname = settings.getString("username", "");

		// Load it into the username activity
		AutoCompleteTextView tv = (AutoCompleteTextView) findViewById(R.id.SteamField);
		tv.setText(lastname);
		
		Button resetButton = (Button)findViewById(R.id.ResetButton);
		resetButton.setOnClickListener(resetButtonListener);

		Button submitButton = (Button)findViewById(R.id.SubmitButton);
		submitButton.setOnClickListener(submitButtonListener);

		boolean firstTime = settings.getBoolean("firsttime", true);
		// The flag defaults to true until it has been written, and it is set to false before the
		// dialog is shown, so the tutorial appears once even if the user leaves without pressing
		// OK.
		if(firstTime)
		{
			// mark first time off
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firsttime", false);
			editor.commit();
			showDialog(DIALOG_TUTORIAL);
		}
	}

	public Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_TUTORIAL:
				dialog = new AlertDialog.Builder(this)
				.setMessage("Welcome to TF2B for Android! Since this is the first time you launch TF2B, you should press the button labeled 'Download Images'. If you can, use Wi-fi. Every time there's a new update to TF2, or if you're missing an image, you should press that button to get the updated images.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) 
					{
						arg0.dismiss();
					}
				})
				.create();
				break;
			case DIALOG_INTERNET:
				dialog = new AlertDialog.Builder(this)
				.setMessage("Error - you're not currently connected to the Internet.")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) 
					{
						arg0.dismiss();
					}
				})
				.create();
			default:
				break;
		}		

		return dialog;
	}
}
