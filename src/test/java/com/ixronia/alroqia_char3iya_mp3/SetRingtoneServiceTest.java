/*
 * Runs SetRingtoneService inside the test process and checks what it leaves behind. A hand-written
 * media-store provider records each inserted row, and a local broadcast receiver collects the
 * result actions. After that, the tests check the copied ringtone file, the inserted row and the
 * default ringtone URI. setSound registers the provider and receiver first, then starts the
 * service and waits until a broadcast arrives.
 */
package com.ixronia.alroqia_char3iya_mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** Issue 7: the sound setting, as setTrackAsSound starts it. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The action and extra names are built here from the service's class name, so renaming them in
     * the service breaks these tests.
     */
    private static final String PREFIX = "com.ixronia.alroqia_char3iya_mp3.SetRingtoneService.";

    @Rule public final AppHost host = new AppHost();

    /** The media store of SDK 28, the app's target, which takes _data (Robolectric's refuses it, as 29+ does). */
    private final List<ContentValues> rows = new ArrayList<>();
    /**
     * Each test gets a fresh provider and row list. Only insert does anything; queries return null
     * and updates or deletes report zero rows.
     */
    private final ContentProvider mediaStore = new ContentProvider() {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The id is the row count after adding, so the first insert returns the store URI with
            // id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }
    };

    @Test
    public void assetBecomesTheDefaultRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<String> actions = setSound(new AudioItem("intro.wav", "Intro", "", AudioItem.Source.ASSET));
        // Exactly one broadcast must arrive: RINGTONE_SET with no ERROR.
        assertEquals(List.of(PREFIX + "RINGTONE_SET"), actions);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "intro.wav");
        try (InputStream asset = context.getAssets().open("intro.wav")) {
            // The copy in the public ringtones folder must equal the asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
        }
        assertEquals(1, rows.size());
        assertEquals(file.getAbsolutePath(), rows.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The id 1 ties the default ringtone to the URI that the provider's single insert
        // returned.
        assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE)));
    }

    @Test
    public void unreadableItemEndsInError() throws Exception {
        // No asset has this name, so opening it fails and the service must report ERROR.
        List<String> actions = setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Source.ASSET));
        assertEquals(List.of(PREFIX + "ERROR"), actions);
        // A failed copy must leave no file behind in the ringtones folder.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "missing.wav").exists());
    }

    /** Starts the service with the extras setTrackAsSound puts; the local broadcasts it sends. */
    private List<String> setSound(AudioItem item) {
        Context context = RuntimeEnvironment.getApplication();
        // Registering this under MediaStore's authority replaces Robolectric's store, which
        // refuses _data; it must happen before startService.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT); // as the list's receiver has it
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        // An empty folder extra is what the service gets here; the file still goes to the public
        // ringtones folder.
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        context.startService(intent);
        // Waiting stops at the first broadcast. settle then lets the service finish, so a second,
        // unexpected broadcast would still land in the list and fail the equality checks.
        host.waitFor(() -> !actions.isEmpty());
        host.settle();
        return actions;
    }
}
