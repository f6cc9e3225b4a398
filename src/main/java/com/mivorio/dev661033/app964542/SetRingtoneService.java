/*
 * Handles each intent on the IntentService worker thread. It reads the item, the asset folder and
 * the sound type from the extras, then copies the track with copyTrack. The copy is entered in the
 * external audio media table with the flag for its type and set as the default sound of that type.
 * Every intent ends in exactly one local broadcast without extras, carrying RINGTONE_SET or ERROR
 * as its action.
 */
package com.mivorio.dev661033.app964542;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a playlist track as the ringtone, notification or alarm sound: the track is copied to the
 * matching shared folder, added to the media store and made the default for the type asked.
 * Reports RINGTONE_SET or ERROR as a local broadcast.
 */
public class SetRingtoneService extends IntentService {

  private static final String PREFIX = "com.mivorio.dev661033.app964542.SetRingtoneService.";

  static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
  static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
  static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

  static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
  static final String BROADCAST_ERROR = PREFIX + "ERROR";

  public SetRingtoneService() {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
    String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
    // A missing type extra means a ringtone. A type other than ringtone, notification or alarm is
    // saved in the ringtones folder and sets none of the three flags.
    int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
    // Starts as the error action and becomes RINGTONE_SET only after every step has succeeded, so
    // any exception leaves ERROR.
    String result = BROADCAST_ERROR;
    try {
      String path = copyTrack(item, folder, type).getAbsolutePath();
      // Guessed from the file name's extension; an unknown extension falls back to audio/mpeg
      // below.
      String mimeType = URLConnection.guessContentTypeFromName(path);
      ContentValues values = new ContentValues();
      values.put(MediaStore.MediaColumns.DATA, path);
      values.put(MediaStore.MediaColumns.TITLE, item.title);
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
      values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
      values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
      values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
      values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
      Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
      // a copy set before is replaced, not listed twice
      getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
      Uri uri = getContentResolver().insert(table, values);
      // Uses the uri returned by insert, so the new row, not a deleted one, becomes the default.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
      result = BROADCAST_RINGTONE_SET;
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
  }

  // Copies the asset, local file or remote file into the shared folder for the sound type
  private File copyTrack(AudioItem item, String folder, int type) throws IOException {
    // Example: TYPE_ALARM picks the alarms folder; any type but notification or alarm stays in
    // ringtones.
    String directory = Environment.DIRECTORY_RINGTONES;
    if (type == RingtoneManager.TYPE_NOTIFICATION) {
      directory = Environment.DIRECTORY_NOTIFICATIONS;
    } else if (type == RingtoneManager.TYPE_ALARM) {
      directory = Environment.DIRECTORY_ALARMS;
    }
    File dir = Environment.getExternalStoragePublicDirectory(directory);
    // The result is ignored; if the folder still does not exist, the FileOutputStream below throws
    // and the intent ends in ERROR.
    dir.mkdirs();
    Uri source = Uri.parse(item.uri);
    // The copy is named after the source's last path segment, so setting the same track again
    // overwrites the same file.
    File file = new File(dir, source.getLastPathSegment());

    InputStream in;
    if (item.isAsset()) {
      in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
    } else if (item.hasShareableUri()) {
      in = new URL(item.uri).openStream();
    } else {
      in = new FileInputStream(source.getScheme() != null ? source.getPath() : item.uri);
    }
    // The nested finally blocks close the output and then the input even when a read or write
    // throws.
    try {
      OutputStream out = new FileOutputStream(file);
      try {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at the end of the stream, so the loop stops on any count that is not
        // positive.
        while ((count = in.read(buffer)) > 0) {
          out.write(buffer, 0, count);
        }
      } finally {
        out.close();
      }
    } finally {
      in.close();
    }
    return file;
  }
}
