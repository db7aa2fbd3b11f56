package com.selretro.spreadsheets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Google spreadsheets client: a small working replacement that reads the
 * account's spreadsheets from the local folder named by the JVM system property
 * {@code spreadsheets.dir}.
 * <p>
 * Layout: one sub-folder per spreadsheet, its name the spreadsheet id. In it an optional
 * {@code spreadsheet.properties} (UTF-8) with {@code title} (default: the folder name) and
 * {@code updated} ({@code yyyy-MM-dd'T'HH:mm:ss'Z'}, UTC; default: the folder's last-modified
 * time), and one tab-separated UTF-8 file per worksheet named {@code <n>-<worksheet title>.tsv},
 * the worksheets in the order of n. Line r, field c is the cell at row r, column c (1-based);
 * empty fields are skipped, as the cell feed skips empty cells. Spreadsheets are listed by title
 * (ignoring case), then id.
 * <p>
 * Every read first asks the TokenSupplier for a {@code wise} token and fails with
 * SpreadsheetsException when it gives none.
 */
public class SpreadsheetsService {
    public static final String DIR_PROPERTY = "spreadsheets.dir";
    static final String TOKEN_TYPE = "wise";

    private final TokenSupplier tokenSupplier;

    public interface TokenSupplier {
        String getToken(String authTokenType);

        void invalidateToken(String token);
    }

    public static class SpreadsheetsException extends Exception {
        private static final long serialVersionUID = 1L;

        public SpreadsheetsException(String message) {
            super(message);
        }
    }

    /** One page of a feed: all its entries, or one at a time. */
    public static class FeedIterator<T> {
        private final List<T> entries;
        private int next;

        FeedIterator(List<T> entries) {
            this.entries = entries;
        }

        public List<T> getEntries() {
            return new ArrayList<T>(entries);
        }

        /** Null when none is left. */
        public T getNextEntry() {
            return next < entries.size() ? entries.get(next++) : null;
        }
    }

    public SpreadsheetsService(String appName, TokenSupplier tokenSupplier) {
        this.tokenSupplier = tokenSupplier;
    }

    /** All spreadsheets when title is null, else those with exactly that title. */
    public FeedIterator<Spreadsheet> getSpreadsheets(String title, int startIndex, int maxResults)
            throws IOException, SpreadsheetsException {
        List<Spreadsheet> matches = new ArrayList<Spreadsheet>();
        for (Spreadsheet s : listSpreadsheets()) {
            if (title == null || title.equals(s.getTitle())) {
                matches.add(s);
            }
        }
        return page(matches, startIndex, maxResults);
    }

    /** Spreadsheets whose title contains the given text, ignoring case. */
    public FeedIterator<Spreadsheet> getSpreadsheetsInexactMatch(String title, int startIndex, int maxResults)
            throws IOException, SpreadsheetsException {
        String wanted = title.toLowerCase(Locale.ROOT);
        List<Spreadsheet> matches = new ArrayList<Spreadsheet>();
        for (Spreadsheet s : listSpreadsheets()) {
            if (s.getTitle().toLowerCase(Locale.ROOT).contains(wanted)) {
                matches.add(s);
            }
        }
        return page(matches, startIndex, maxResults);
    }

    void checkToken() throws SpreadsheetsException {
        if (tokenSupplier.getToken(TOKEN_TYPE) == null) {
            throw new SpreadsheetsException("No auth token for the spreadsheets service");
        }
    }

    private List<Spreadsheet> listSpreadsheets() throws IOException, SpreadsheetsException {
        checkToken();
        String dirName = System.getProperty(DIR_PROPERTY);
        if (dirName == null) {
            throw new SpreadsheetsException("System property " + DIR_PROPERTY + " is not set");
        }
        File[] folders = new File(dirName).listFiles();
        if (folders == null) {
            throw new FileNotFoundException("Not a folder: " + dirName);
        }
        List<Spreadsheet> all = new ArrayList<Spreadsheet>();
        for (File folder : folders) {
            if (folder.isDirectory()) {
                all.add(Spreadsheet.read(this, folder));
            }
        }
        Collections.sort(all, new Comparator<Spreadsheet>() {
            public int compare(Spreadsheet a, Spreadsheet b) {
                int c = String.CASE_INSENSITIVE_ORDER.compare(a.getTitle(), b.getTitle());
                return c != 0 ? c : a.getId().compareTo(b.getId());
            }
        });
        return all;
    }

    /** startIndex is 1-based. */
    private static FeedIterator<Spreadsheet> page(List<Spreadsheet> all, int startIndex, int maxResults) {
        int from = Math.min(Math.max(startIndex, 1) - 1, all.size());
        int to = Math.min(from + Math.max(maxResults, 0), all.size());
        return new FeedIterator<Spreadsheet>(new ArrayList<Spreadsheet>(all.subList(from, to)));
    }
}
