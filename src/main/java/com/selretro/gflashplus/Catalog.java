/*
 * A paged source of catalog entries with or without a query. An implementation keeps a cursor
 * between calls, so firstPage must come before nextPage to start or restart paging. Any page
 * request may fail with an IOException.
 */
package com.selretro.gflashplus;

import java.io.IOException;
import java.util.List;

public interface Catalog {
  
  /**
   * The first page of catalog entries.  This method should be called to reset the catalog to the
   * first page.
   * @throws IOException 
   */
  List<CatalogEntry> firstPage() throws IOException;
  
  /**
   * The first page of catalog entries matching the specified query string,
   * @throws IOException 
   */
  List<CatalogEntry> firstPage(String queryStr) throws IOException;
  
  /**
   * The next page of catalog entries.
   * @throws IOException 
   */
  List<CatalogEntry> nextPage() throws IOException;
  
  /**
   * The next page of catalog entries matching the specified query.
   * @throws IOException 
   */
  List<CatalogEntry> nextPage(String queryStr) throws IOException;

}
