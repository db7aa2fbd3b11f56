package com.selretro.spreadsheets;

import com.selretro.spreadsheets.SpreadsheetsService.FeedIterator;
import com.selretro.spreadsheets.SpreadsheetsService.SpreadsheetsException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the spreadsheets client's worksheet entry: one tab-separated file of a
 * spreadsheet folder (see {@link SpreadsheetsService}).
 */
public class Worksheet {
    private final SpreadsheetsService service;
    private final String title;
    private final File file;

    Worksheet(SpreadsheetsService service, String title, File file) {
        this.service = service;
        this.title = title;
        this.file = file;
    }

    public String getTitle() {
        return title;
    }

    /** The non-empty cells, row by row, each row by column. */
    public FeedIterator<Cell> getCells() throws IOException, SpreadsheetsException {
        service.checkToken();
        List<String> lines = Files.readAllLines(file.toPath(), Charset.forName("UTF-8"));
        List<Cell> cells = new ArrayList<Cell>();
        for (int r = 0; r < lines.size(); r++) {
            String[] fields = lines.get(r).split("\t", -1);
            for (int c = 0; c < fields.length; c++) {
                String value = fields[c];
                if (value.endsWith("\r")) {
                    value = value.substring(0, value.length() - 1);
                }
                if (value.length() > 0) {
                    cells.add(new Cell(r + 1, c + 1, value));
                }
            }
        }
        return new FeedIterator<Cell>(cells);
    }

    @Override
    public String toString() {
        return title;
    }

    /** One non-empty cell; row and column are 1-based. */
    public static class Cell {
        private final int row;
        private final int col;
        private final String value;

        Cell(int row, int col, String value) {
            this.row = row;
            this.col = col;
            this.value = value;
        }

        public int getRow() {
            return row;
        }

        public int getCol() {
            return col;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return "R" + row + "C" + col + "=" + value;
        }
    }
}
