/*
 * Opens the track-info dialog for a one-item playlist and checks its texts. showTrackInfo saves
 * the playlist file the list loads, launches the list and fires the track-info context item. It
 * then waits for a support AlertDialog to show. For a stream, a local HTTP server answers 7.html,
 * so the dialog's listener lines can be compared with formatted strings. The parse tests check
 * that short or garbled answers give the shared empty metadata.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Issue 7: the list's track-info dialog, and the 7.html parse it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    @Rule public final AppHost host = new AppHost();

    @Test
    public void liveStreamShowsTheNumbersOfItsServer7Html() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Judging by the assertions, the fields are 12 current listeners, 1 online, 30 peak,
            // 100 max, 20 as the second figure of the current line and 128 bitrate. The rest,
            // including its own comma, is the song title.
            byte[] body = "<html><body>12,1,30,100,20,128,Some Band - A Song, Live</body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The stream path is /live while only /7.html is served, so the test expects the
            // metadata request to go to /7.html on the stream's host and port.
            String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            View info = showTrackInfo(new AudioItem(uri, "Live", "The live stream.", AudioItem.Source.STREAM));
            Context c = info.getContext();
            // The item title and the song title are joined by a blank line.
            assertEquals("Live\n\nSome Band - A Song, Live", text(info, R.id.title_text));
            assertEquals(c.getString(R.string.metadata_status_online) + "\n"
                    + c.getString(R.string.metadata_current_listeners, 12, 20) + "\n"
                    + c.getString(R.string.metadata_peak_listeners, 30) + "\n"
                    + c.getString(R.string.metadata_max_listeners, 100) + "\n"
                    + c.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void fileShowsItsOwnTitleAndDescription() throws Exception {
        View info = showTrackInfo(new AudioItem("intro.wav", "Intro", "A short introduction.", AudioItem.Source.ASSET));
        assertEquals("Intro", text(info, R.id.title_text));
        assertEquals("A short introduction.", text(info, R.id.description_text));
    }

    @Test
    public void parseGivesEmptyForAShortOrGarbledAnswer() {
        // Three fields are too few, and assertSame requires the shared empty instance, not an
        // equal copy.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("<html><body>5,1,9</body></html>"));
        // A non-numeric first field also gives the empty instance.
        assertSame(ShoutcastMetadata.empty(), ShoutcastMetadataTask.parse("<html>Server is down,x,y,z,a,b,c</html>"));
    }

    /** Saves a one-item playlist, launches the list on it and selects the item's track-info context item. */
    private View showTrackInfo(AudioItem item) throws Exception {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        // The id and the file name below must match what the launched list reads, or the list will
        // not show this item.
        builder.id = "Podcast32596/podcast_playlist_816280_409637_32596";
        Playlist playlist = builder.build();
        playlist.items.add(item);
        try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication()
                .openFileOutput("Podcast32596_playlist.json", Context.MODE_PRIVATE))) {
            new Playlist.Loader(playlist).saveTo(out);
        }
        Activity activity = host.launch(host.launcherIntent()).get();
        // Only the group id is set, so the activity is expected to choose the track-info action
        // from the group alone; the playlist's single item is the one shown.
        RoboMenuItem menuItem = new RoboMenuItem(0);
        menuItem.setGroupId(Podcast32596.MENU_GROUP_GET_TRACK_INFO);
        activity.onContextItemSelected(menuItem);
        // The check passes only once the latest dialog is a support AlertDialog that is showing.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The root is returned so that later lookups search the whole dialog, not just the title.
        return ShadowDialog.getLatestDialog().findViewById(R.id.title_text).getRootView();
    }

    private static String text(View root, int id) {
        // This throws if the id is missing or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
