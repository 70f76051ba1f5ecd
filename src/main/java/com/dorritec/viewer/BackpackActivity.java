/*
 * Shows the loaded items as a grid of icons and opens a detail dialog for the tapped one. The
 * adapter starts its own download when it is constructed, so onCreate and the refresh menu item
 * both reload the data just by installing a fresh TF2ItemAdapter. A tap stores the cell's item in
 * _item before showDialog, and onPrepareDialog reads it back to refill the reused dialog each
 * time. The failure dialog instead shows the static TF2ItemAdapter.JsonData, which the adapter's
 * task sets before it asks for that dialog.
 */
package com.dorritec.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class BackpackActivity extends Activity 
{

	/**
	 * Root folder shared by the image downloader and by every icon lookup; icon names from the
	 * feed are appended directly, so it must end with a separator.
	 */
	public static String baseImageFolder = "/sdcard/tf2b/";

	/**
	 * Item last tapped in the grid; it stays null until the first tap, and while it is null the
	 * item dialog keeps its placeholder content.
	 */
	private TF2Item _item;

	static final int DIALOG_ITEM = 0;
	static final int DIALOG_FAILURE = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backpack);

		// Load up the gridview!
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new TF2ItemAdapter(this));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
				{
					// Every cell comes from TF2ItemAdapter.getView, which always returns a
					// TF2ItemView, so this cast holds.
					TF2ItemView item = (TF2ItemView)v;
					_item = item.item;
					showDialog(DIALOG_ITEM);
				}
			}
		);
	}

	public void onPrepareDialog(int id, Dialog d)
	{
		switch(id)
		{
			case DIALOG_ITEM:
				if(_item != null)
				{
					d.setTitle(_item.name);
					TextView text = (TextView) d.findViewById(R.id.dialogtext);
					
					text.setText(_item.notes);
					ImageView image = (ImageView) d.findViewById(R.id.dialogimage);
					// decodeFile returns null when the icon file is missing or unreadable, for
					// example before any images were downloaded, and that selects the fallback
					// drawable.
					Bitmap b = BitmapFactory.decodeFile(baseImageFolder + _item.icon);
					if(b != null)
						image.setImageBitmap(b);
					else
						image.setImageResource(R.drawable.unkown_image);
				}
				break;
			case DIALOG_FAILURE:
			
				AlertDialog ad = (AlertDialog) d;
				ad.setMessage(TF2ItemAdapter.JsonData);
				ad.show();
				break;
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
		public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.backpackmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
			case R.id.refresh:
				GridView gridview = (GridView) findViewById(R.id.gridview);
				// The new adapter starts with an empty list and discards the old items; the grid
				// fills again when its download finishes.
				gridview.setAdapter(new TF2ItemAdapter(this));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	// placeholder content; onPrepareDialog fills in the current data
	public Dialog onCreateDialog(int id) 
	{
		Dialog dialog = null;
		
		switch(id)
		{
			case DIALOG_ITEM:
				dialog = new Dialog(this);
				dialog.setContentView(R.layout.itemdialog);
				dialog.setTitle("ITEM NAME");
				TextView text = (TextView) dialog.findViewById(R.id.dialogtext);
				text.setText("Hello, this is a custom dialog!");
				ImageView image = (ImageView) dialog.findViewById(R.id.dialogimage);
				image.setImageResource(R.drawable.unkown_image);
				break;
			// The OK button closes this whole screen as well as the dialog.
			case DIALOG_FAILURE:
        dialog = new AlertDialog.Builder(this)
            .setMessage("")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface arg0, int arg1) 
            		{
            	     arg0.dismiss();
            	     BackpackActivity.this.finish();
            		}
            })
            .create();
			default:
				break;
		}
		
		return dialog;
	}
}
