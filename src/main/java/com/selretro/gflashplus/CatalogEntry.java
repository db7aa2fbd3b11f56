/*
 * A read-only view of one catalog item; the date comes back as text and the rating as a float.
 */
package com.selretro.gflashplus;

public interface CatalogEntry {

  /**
   * The title of this catalog entry.
   */
  public String getTitle();
  
  /**
   * The ID of this catalog entry.
   */
  public String getId();
  
  /**
   * The date of this catalog entry.
   */
  public String getDate();
  
  /**
   * The rating for this catalog item.
   */
  public float getRating();
  
}
