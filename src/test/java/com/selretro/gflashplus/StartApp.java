package com.selretro.gflashplus;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selretro.stubserver.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as a device would, with Robolectric as the host: the stub web server, then
 * MainActivity through the manifest's Application. Prints what the library screen shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(AppTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The host's part: run the main thread while the background loading goes on.
        long end = System.currentTimeMillis() + 30000;
        do {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        } while (main.progressDialog != null && System.currentTimeMillis() < end);

        ListView list = main.getListView();
        ListAdapter adapter = list.getAdapter();
        System.out.println("Library (" + adapter.getCount() + " card sets)");
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.groupHeaderText);
            if (header.getVisibility() == View.VISIBLE) {
                System.out.println("== " + header.getText());
            }
            System.out.println("  " + text(row, R.id.title) + " | " + text(row, R.id.count)
                    + " | " + text(row, R.id.score));
        }
        controller.pause().stop().destroy();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
