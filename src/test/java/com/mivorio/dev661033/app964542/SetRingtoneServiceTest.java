/*
 * Starts SetRingtoneService with the intent a station sends for a file track, naming the track, a
 * folder and the ringtone type. A content provider registered under the authority "media" records
 * the rows the service inserts. After the loopers run, the test checks the file copied into the
 * public Ringtones directory, the inserted row, the default ringtone URI and the RINGTONE_SET
 * broadcast.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A station's "set as ringtone" for a file track, through the intent the station sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.mivorio.dev661033.app964542.SetRingtoneService.";

    /** The media store of a device: keeps the inserted rows. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Static and never cleared, so rows.get(0) in the test assumes that no earlier insert has
         * happened in the same JVM.
         */
        static final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports the type audio/mpeg.
            return "audio/mpeg";
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void fileTrackBecomesTheRingtone() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        final List<String> results = new ArrayList<String>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
        // A three-byte file in the app's files directory serves as the track to be copied.
        File track = new File(app.getFilesDir(), "bell.mp3");
        FileOutputStream out = new FileOutputStream(track);
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        // Extras use the service's prefix P: the track as a FILE AudioItem, the folder "audio" and
        // TYPE_RINGTONE.
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem(track.getAbsolutePath(), "Bell", "", AudioItem.Type.FILE))
                .putExtra(P + "AUDIO_FOLDER", "audio")
                .putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Idles every looper, the service's worker included, so the copy and the insert finish
        // first.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        // The main looper is idled again so that local broadcasts posted during the work are
        // delivered to the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        // The copy keeps the source file's name inside the public Ringtones directory, and its
        // bytes must equal the original's.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "bell.mp3");
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
        ContentValues row = MediaStoreStandIn.rows.get(0);
        // The inserted row points at the copy and is flagged as a ringtone.
        assertEquals(copy.getAbsolutePath(), row.getAsString("_data"));
        assertTrue(row.getAsBoolean("is_ringtone"));
        // The default ringtone is the uri returned by the first insert, .../media/1.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // The first broadcast received is RINGTONE_SET rather than ERROR.
        assertEquals(P + "RINGTONE_SET", results.get(0));
    }
}
