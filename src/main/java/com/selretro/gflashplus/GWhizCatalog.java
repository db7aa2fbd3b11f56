/*
 * Pages through a remote card-set catalog over HTTP GET. Each call to firstPage, nextPage or
 * prevPage first moves the shared pageOffset and then builds a browse URL from it, the page size
 * and the current keywords. The raw reply is split on control-character separators into one
 * GWhizCatalogEntry per line. Endpoint and parameter names are read from resources in the
 * constructor, so a Context is needed before any page can load.
 */
package com.selretro.gflashplus;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Pages through the card set catalog offered by the catalog server.
 */
public class GWhizCatalog implements Catalog {
	/**
	 * Deck download endpoint used by getDeckUrl; unlike the browse endpoint it is fixed here
	 * rather than read from resources.
	 */
	public static final String getSetApiUrl = "http://www.flashcards.example/Catalog/GetDataSet.php";

	private final Context context;
	private String keywords;

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	private final String browseApiUrl;
	private final String startParamName;
	private final String stopParamName;
	private final String searchKeywordParamName;
	private final String typeParamName;

	private final int pageSize;
	/**
	 * 1-based index of the first entry of the current page; firstPage sets it to 1, next and prev
	 * move it by pageSize, and prevPage never lets it drop below 1.
	 */
	private int pageOffset;

	/**
	 * Octal escape for the ASCII unit separator (0x1F), which splits one catalog line into its
	 * fields.
	 */
	private final static String GWHIZ_CATALOG_FIELD_SEPARATOR = "\037";
	/**
	 * Octal escape for the ASCII record separator (0x1E), which splits the response into one line
	 * per entry.
	 */
	private final static String GWHIZ_CATALOG_LINE_SEPARATOR = "\036";

	/**
	 * The server protocol (endpoint, parameter names and page size) comes from app resources; kw
	 * may be null to browse without a search.
	 */
	public GWhizCatalog(final Context ms, final String kw) {
		this.context = ms;
		this.keywords = kw;

		this.browseApiUrl = context.getResources().getString(
				R.string.gw_catalog_listEndpoint);
		this.startParamName = context.getResources().getString(
				R.string.gw_catalog_key_start);
		this.stopParamName = context.getResources().getString(
				R.string.gw_catalog_key_stop);
		this.searchKeywordParamName = context.getResources().getString(
				R.string.gw_catalog_key_search);
		this.typeParamName = context.getResources().getString(
				R.string.gw_catalog_key_type);
		this.pageSize = context.getResources().getInteger(
				R.integer.gwhiz_catalog_pageSize);
		this.pageOffset = 1;
	}

	private List<CatalogEntry> buildCatalogList(String dataString) {
		final List<CatalogEntry> catList = new ArrayList<CatalogEntry>();
		// String.split drops trailing empty strings, so a separator at the end of the response
		// adds no blank line; an empty response still yields one empty line, which is logged and
		// skipped.
		final String[] line = dataString.split(GWHIZ_CATALOG_LINE_SEPARATOR);
		for (int i = 0; i < line.length; i++) {
			final String[] field = line[i].split(GWHIZ_CATALOG_FIELD_SEPARATOR);
			// A line needs at least id, date and name; shorter lines are logged and left out, so a
			// page may hold fewer than pageSize entries.
			if (field.length > 2) {
				final GWhizCatalogEntry session = new GWhizCatalogEntry(field);
				catList.add(session);
			} else {
				Log.e("gflash", "Invalid data in GWhiz catalog download, line='"
						+ line[i] + "', Field count=" + field.length);
			}
		}

		return catList;
	}

	/**
	 * Reads the whole response body into memory; any status other than 200 logs the body and
	 * throws IOException, so callers never parse an error page.
	 */
	private byte[] doGetPage(String uri) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();

		// Prepare a request object
		HttpGet httpget = new HttpGet(uri);

		// Execute the request
		HttpResponse response;
		Log.d("gflash", "Requesting catalog page>>> : " + uri); //$NON-NLS-1$

		response = httpClient.execute(httpget);

		// Examine the response status
		if (response.getStatusLine().getStatusCode()!= 200) {
			ByteArrayOutputStream ostream = new ByteArrayOutputStream();
			response.getEntity().writeTo(ostream);
			Log.e("gflash", ostream.toString());
			throw new IOException("Catalog server answered " + response.getStatusLine());
		}

		InputStream in = response.getEntity().getContent();
		ByteArrayOutputStream content = new ByteArrayOutputStream();

		// Read response into a buffered stream
		int readBytes = 0;
		byte[] sBuffer = new byte[1024];
		// Copies 1 KB at a time until read returns -1 at end of stream.
		while ((readBytes = in.read(sBuffer)) > 0) {
			content.write(sBuffer, 0, readBytes);
		}
		in.close();

		return content.toByteArray();
	}

	@Override
	public List<CatalogEntry> firstPage() throws IOException {
		this.pageOffset = 1;
		return openPage();
	}

	/**
	 * Resets pageOffset to the first page and loads it.  The search uses the
	 * catalog's current keywords, not the argument.
	 * @param keywords
	 * @return List of CatalogEntries
	 * @throws IOException
	 */
	@Override
	public List<CatalogEntry> firstPage(final String keywords) throws IOException {
		pageOffset = 1;
		return openPage(keywords);
	}

	@Override
	public List<CatalogEntry> nextPage() throws IOException {
		// With pageSize 20, offset 1 becomes 21, so the request asks for entries 21 to 40.
		pageOffset += pageSize;
		try {
			return openPage();
		} catch (IOException e) {
			pageOffset -= pageSize; // the page was not loaded
			throw e;
		}
	}

	@Override
	public List<CatalogEntry> nextPage(final String keywords) throws IOException {
		pageOffset += pageSize;
		return openPage(keywords);
	}

	private List<CatalogEntry> openPage() throws IOException {
		return openPage(null);
	}
	
	/**
	 * The range sent is inclusive: with pageSize 20 and offset 21, start=21 and stop=40, and the
	 * keywords field is appended URL-encoded when set.
	 */
	private List<CatalogEntry> openPage(final String keys) throws IOException {
		final StringBuilder uriBuilder = new StringBuilder(browseApiUrl);
		uriBuilder.append("?" + typeParamName + "=flash");
		uriBuilder.append("&" + startParamName + "=" + pageOffset);
		uriBuilder.append("&" + stopParamName + "=" + (pageOffset + pageSize - 1));
		// A null keywords field means plain browsing; an empty string still sends the search
		// parameter with an empty value.
		if (null != keywords) {
			uriBuilder.append("&" + searchKeywordParamName + "=" + URLEncoder.encode(keywords, "UTF-8"));
		}
		
		byte[] data = doGetPage(uriBuilder.toString());
		// Decoded with the platform default charset.
		final String content = new String(data);
		return buildCatalogList(content);
    }

    public List<CatalogEntry> prevPage() throws IOException {
		// Clamps at the first page: with pageSize 20, offset 11 becomes -9 and is reset to 1.
		pageOffset -= pageSize;
		if (pageOffset < 1)
			pageOffset = 1;
		return openPage();
	}

	public int getPageOffset() {
		return pageOffset;
	}

	public int getPageSize() {
		return pageSize;
	}

	public List<CatalogEntry> prevPage(String searchKey) throws IOException {
		pageOffset -= pageSize;
		if (pageOffset < 1)
			pageOffset = 1;
		return openPage();
	}

	/**
	 * Builds the download URL for one deck; keyId is appended without URL encoding.
	 */
	public static String getDeckUrl(String keyId) {
		return getSetApiUrl + "?" + "tag=flash" + "&" + "key=" + keyId;
	}

	/**
	 * One catalog line, with fields in the order id, date, name and an optional rating.
	 */
	private class GWhizCatalogEntry implements CatalogEntry {
		private final String id;
		private final String name;
		private final String date;
		private final float rating;

		public GWhizCatalogEntry(final String[] field) {
			id = field[0];
			date = field[1];
			name = field[2];
			// A missing fourth field gives rating 0; a non-numeric one makes Float.parseFloat
			// throw NumberFormatException, which is unchecked and passes out of buildCatalogList.
			if (field.length < 4 || null == field[3]) {
				rating = 0;
			} else {
				rating = Float.parseFloat(field[3]);
			}
		}

		@Override
		public String getDate() {
			return date;
		}

		@Override
		public String getId() {
			return id;
		}

		@Override
		public String getTitle() {
			return name;
		}

		@Override
		public float getRating() {
			return rating;
		}

		@Override
		public String toString()
		{
			// String.valueOf shows a null name as "null" instead of throwing.
			return new StringBuilder(String.valueOf(name)).append(" (").append(rating).append(")").toString();
		}
	}
}
