package com.selretro.spreadsheets;

import com.selretro.spreadsheets.SpreadsheetsService.FeedIterator;
import com.selretro.spreadsheets.SpreadsheetsService.SpreadsheetsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the spreadsheets client's spreadsheet entry: one sub-folder of the folder
 * described in {@link SpreadsheetsService}.
 */
public class Spreadsheet {
    private static final Pattern WORKSHEET_FILE = Pattern.compile("(\\d+)-(.+)\\.tsv");

    private final SpreadsheetsService service;
    private final File folder;
    private final String title;
    private final Date updated;

    private Spreadsheet(SpreadsheetsService service, File folder, String title, Date updated) {
        this.service = service;
        this.folder = folder;
        this.title = title;
        this.updated = updated;
    }

    static Spreadsheet read(SpreadsheetsService service, File folder) throws IOException {
        Properties props = new Properties();
        File propsFile = new File(folder, "spreadsheet.properties");
        if (propsFile.isFile()) {
            Reader in = new InputStreamReader(new FileInputStream(propsFile), Charset.forName("UTF-8"));
            try {
                props.load(in);
            } finally {
                in.close();
            }
        }
        String title = props.getProperty("title", folder.getName());
        Date updated = new Date(folder.lastModified());
        String updatedText = props.getProperty("updated");
        if (updatedText != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                updated = format.parse(updatedText);
            } catch (ParseException e) {
                throw new IOException("Bad updated value in " + propsFile + ": " + updatedText);
            }
        }
        return new Spreadsheet(service, folder, title, updated);
    }

    public String getId() {
        return folder.getName();
    }

    public String getTitle() {
        return title;
    }

    public Date getUpdated() {
        return updated;
    }

    /** The worksheets in order. */
    public FeedIterator<Worksheet> getWorksheets() throws IOException, SpreadsheetsException {
        service.checkToken();
        File[] files = folder.listFiles();
        if (files == null) {
            throw new IOException("Spreadsheet folder is gone: " + folder);
        }
        List<File> found = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile() && WORKSHEET_FILE.matcher(f.getName()).matches()) {
                found.add(f);
            }
        }
        Collections.sort(found, new Comparator<File>() {
            public int compare(File a, File b) {
                long na = number(a);
                long nb = number(b);
                return na < nb ? -1 : na > nb ? 1 : a.getName().compareTo(b.getName());
            }
        });
        List<Worksheet> worksheets = new ArrayList<Worksheet>();
        for (File f : found) {
            Matcher m = WORKSHEET_FILE.matcher(f.getName());
            m.matches();
            worksheets.add(new Worksheet(service, m.group(2), f));
        }
        return new FeedIterator<Worksheet>(worksheets);
    }

    private static long number(File worksheetFile) {
        Matcher m = WORKSHEET_FILE.matcher(worksheetFile.getName());
        m.matches();
        return Long.parseLong(m.group(1));
    }

    @Override
    public String toString() {
        return title;
    }
}
