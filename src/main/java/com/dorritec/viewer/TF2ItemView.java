/*
 * Grid cell that draws its item's icon from the downloaded image folder, or a bundled placeholder
 * when the file can't be decoded, over a background chosen from the item. resetImage must be
 * called whenever item is set or changed, because nothing else redraws the cell.
 */
package com.dorritec.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ShapeDrawable;
import android.widget.ImageView;

public class TF2ItemView extends ImageView
{
	private ShapeDrawable sd;
  public TF2Item item;
  
  
  public TF2ItemView(Context context, TF2Item i) 
  {
    super(context);
    item = i;
  }

  public void resetImage() 
  {
    BitmapFactory.Options opts = new BitmapFactory.Options();
    Bitmap img = BitmapFactory.decodeFile(BackpackActivity.baseImageFolder + item.icon, opts);
    
    if(img != null)
    	setImageBitmap(img);
    else
      setImageResource(R.drawable.unkown_image);
        
    // Quality values 1, 3, 5, 7, 8 and 9 each pick a color, with 7 and 9 sharing one; any other
    // value keeps this default.
    int color = 0xFF2A2725; // default background color
    switch(item.quality)
    {
      case 1:
        color = 0xFF4D7455;
        break;
      case 3:
        color = 0xFF456292;
        break;
      case 5:
        color = 0xFF874FAD;
        break;
      case 7:
        color = 0xFF71B149;
        break;
      case 8:
        color = 0xFFA50F79;
        break;
      case 9:
        color = 0xFF71B149;
        break; 
    }
    
    // Position 0 gets the newitem drawable instead of any quality color.
    if(item.position == 0)
    	setBackgroundResource(R.drawable.newitem);
    else
    	setBackgroundColor(color);
  }
  
}
