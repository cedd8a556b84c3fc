/*
 * Checks HelpActivity's expandable help list and InfoActivity's list of suggested apps. The info
 * test runs a local SuggestionServer, points the activity at it through the
 * "vault.suggestions.url" system property, then takes away both network and server to see the list
 * come back from what the first load kept. tearDown stops any server still running and clears the
 * property, so neither leaks into later tests.
 */
package kk.gallerylock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import inno.calculator.vault.R;
import kk.commonutils.NotificationItem;
import server.SuggestionServer;

@RunWith(RobolectricTestRunner.class)
public class HelpInfoActivityTest {

    private SuggestionServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("vault.suggestions.url");
    }

    private static void layOut(ListView list) {
        // A ListView makes no child rows until measured and laid out; a fixed 1080x1920 exact size
        // makes getChildAt work.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    @Test
    public void helpCardExpandsAndCollapses_lastCardOpensFaq() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.help_listview);
        layOut(list);
        View card = list.getChildAt(0);
        // A help card starts collapsed with its answer part hidden.
        assertEquals(View.GONE, card.findViewById(R.id.bottom_layout).getVisibility());

        // Clicking the same card toggles it: the first click shows the answer, the second hides it
        // again.
        shadowOf(list).performItemClick(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.bottom_layout).getVisibility());
        shadowOf(list).performItemClick(0);
        assertEquals(View.GONE, card.findViewById(R.id.bottom_layout).getVisibility());

        // The last card is the FAQ entry, which opens a web page instead of expanding.
        shadowOf(list).performItemClick(list.getCount() - 1);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.appmaker.example/faq.php", browser.getDataString());
    }

    private ListView openInfo() throws InterruptedException {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.other_notify_listview);
        // Suggestions load off the main thread, so this polls up to 250 times 20 ms, about five
        // seconds, idling the main looper so posted results reach the list.
        for (int i = 0; i < 250 && list.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("suggestions loaded", list.getAdapter());
        return list;
    }

    private static String title(ListView list, int pos) {
        return ((NotificationItem) list.getAdapter().getItem(pos)).getTitle();
    }

    @Test
    public void infoShowsSuggestedApps_thenOfflineFromCache() throws Exception {
        // Port 0 lets the system pick a free port, and getUrl reports the one in use; the data
        // file path is relative to the working directory.
        server = new SuggestionServer("127.0.0.1", 0, new File("stubs/server/suggestions.tsv"));
        server.start();
        System.setProperty("vault.suggestions.url", server.getUrl());

        ListView list = openInfo();
        // header + two apps: this app's own entry and the notice are left out
        assertEquals(3, list.getCount());
        assertEquals("Note Keeper", title(list, 1));
        assertEquals("Photo Frame Maker", title(list, 2));
        layOut(list);
        TextView row = list.getChildAt(1).findViewById(R.id.subtitle1);
        assertEquals("Keep quick notes and lists.", row.getText().toString());
        // Row 0 is the header, whose more-apps text is shown.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.more_apps_text1).getVisibility());

        // offline, and the server gone: the list comes from the cache
        server.stop();
        server = null;
        Context app = list.getContext().getApplicationContext();
        // No active network makes the activity use the list kept from the first load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView offline = openInfo();
        assertEquals(3, offline.getCount());
        assertEquals("Photo Frame Maker", title(offline, 2));
    }
}
