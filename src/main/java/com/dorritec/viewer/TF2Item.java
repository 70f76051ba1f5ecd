/*
 * Holds one parsed feed item: the adapter sorts by position, and the grid cell styles itself from
 * quality, position and icon.
 */
package com.dorritec.viewer;

public class TF2Item
{
  public int quality;
  public int uniqueid=0;
  public int position;
  public boolean isEquipped;
  public String icon;
  public String name;
  public String notes;
  
  TF2Item(int u, String n, int p, int q, boolean i, String ic, String no)
  {
    uniqueid=u;
    name=n;
    position=p;
    quality=q;
    isEquipped=i;
    icon=ic;
    notes=no;
  }
}
