/*
 * Starts the library screen through TestHost.startLibrary and prints what the list shows: a count
 * line, then one line per row with title, count and score, preceded by a "==" line whenever that
 * row's group header is visible. It asserts nothing; it is run by itself to look at the output,
 * and it shuts the activity down at the end.
 */
package com.selretro.gflashplus;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device would, with Robolectric as the host: the stub web server, then
 * MainActivity through the manifest's Application. Prints what the library screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: the main thread runs while the background loading goes on.
        ActivityController<MainActivity> controller = TestHost.startLibrary();
        // The library list has been filled by the time startLibrary returns, so the adapter count
        // is final here.
        MainActivity main = controller.get();

        ListView list = main.getListView();
        ListAdapter adapter = list.getAdapter();
        System.out.println("Library (" + adapter.getCount() + " card sets)");
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds each row fresh, so header visibility reflects that row
            // alone.
            View row = adapter.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.groupHeaderText);
            if (header.getVisibility() == View.VISIBLE) {
                System.out.println("== " + header.getText());
            }
            System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.count)
                    + " | " + text(row, R.id.score));
        }
        // Takes the activity through its remaining lifecycle so it does not outlive the run.
        controller.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
