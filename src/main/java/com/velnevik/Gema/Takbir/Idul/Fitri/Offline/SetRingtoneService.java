/*
 * Handles one ringtone request per intent on the service's worker thread. It reads the item,
 * folder and type extras, picks the public folder for the type, and copies the track's bytes into
 * a new media-store entry. On Android 10 and up the media store makes that entry; before, the
 * service writes the file itself. The new URI becomes the default only after the copy completes,
 * and either outcome goes out as a local broadcast.
 */
package com.velnevik.Gema.Takbir.Idul.Fitri.Offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, registers the copy
 * with the media store and makes it the default sound of that type. It answers RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of both the extras' keys and the reply actions, so senders and receivers must build
     * their strings from it.
     */
    private static final String PREFIX = "com.velnevik.Gema.Takbir.Idul.Fitri.Offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // Alarm and notification get their own folders; any other type, including an unknown
            // value, goes to Ringtones.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                    type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            // The file name is the URL's last path segment, so a/b/takbir.mp3 gives takbir.mp3.
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // When the extension maps to no known MIME type, audio/mpeg is stored instead.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // Only the flag matching the type is set, and IS_MUSIC is always false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android 10 on the media store makes the file; before, the app writes it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // The insert comes first because its URI is both where the bytes go and what later
                // becomes the default.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = getContentResolver().openOutputStream(uri);
            }
            else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored; if the folder is still missing, opening the
                // stream throws an IOException.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                out = new FileOutputStream(target);
                // Here the file is opened before the insert, and DATA points the media store at
                // that path.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Asset items are read from the app's assets under the folder extra when it is
            // non-empty, so folder audio and url t.mp3 give audio/t.mp3; other items are fetched
            // from the URL.
            InputStream in = item.isAsset() ?
                    getAssets().open(folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url) :
                    new URL(item.url).openStream();
            // Copies in 16 KB chunks until read returns -1.
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            finally {
                // Both streams are closed whether the copy ends normally or with an exception.
                out.close();
                in.close();
            }
            // Reached only after a full copy; any earlier exception leaves the default unchanged.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e) {
            // IO and runtime failures end here, including a missing item extra, and still produce
            // a reply.
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Local delivery matches this category, so a receiver's filter must list CATEGORY_DEFAULT
        // to get the reply.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
