package com.syridex.hikayate;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a story as the phone's ringtone, notification or alarm sound: copies it to the shared
 * Ringtones, Notifications or Alarms folder, adds it to the media store flagged for that use and
 * makes it the default. Broadcasts RINGTONE_SET when done, ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    /** Connect and read timeout in ms for a remote story. */
    private static final int TIMEOUT = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Handles one request: extras AUDIO_ITEM (the story), AUDIO_FOLDER (assets folder of an asset
     * story) and RINGTONE_TYPE (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Uri uri = null;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra("com.syridex.hikayate.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.syridex.hikayate.SetRingtoneService.AUDIO_FOLDER");
            int type = intent.getIntExtra("com.syridex.hikayate.SetRingtoneService.RINGTONE_TYPE", -1);
            uri = setSound(item, folder, type);
        }

        Intent result = new Intent((uri != null)
                ? "com.syridex.hikayate.SetRingtoneService.RINGTONE_SET"
                : "com.syridex.hikayate.SetRingtoneService.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the story, adds it to the media store and makes it the default sound of the type.
     * Returns its media store uri, or null on failure.
     */
    private Uri setSound(AudioItem item, String folder, int type) {
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            return null;
        }
        if ((item == null) || (item.uri == null) || (item.uri.length() == 0)
                || (item.trackType == null) || item.trackType.isLiveStream()) {
            return null;
        }

        String name = item.isRemote() ? Uri.parse(item.uri).getLastPathSegment() : new File(item.uri).getName();
        if ((name == null) || (name.length() == 0)) {
            return null;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        File file = new File(dir, name);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            copy(open(item, folder), file);

            String path = file.getAbsolutePath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE,
                    ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
            String mimeType = URLConnection.guessContentTypeFromName(name);
            if (mimeType != null) {
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            values.put(flag, true);

            // a story set before has a row for the same file; replace it
            ContentResolver resolver = getContentResolver();
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                return null;
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the story: an asset from assets/folder/uri, a remote story from its URL, a file from
     * its path.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String filename = ((folder != null) && (folder.length() > 0)) ? folder + "/" + item.uri : item.uri;
            return getAssets().open(filename);
        } else if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            return connection.getInputStream();
        } else {
            return new FileInputStream(item.uri);
        }
    }

    /**
     * Copies the stream into the file and closes it; a partly written file is deleted.
     */
    private static void copy(InputStream in, File file) throws IOException {
        boolean done = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            done = true;
        } finally {
            if (!done) {
                file.delete();
            }
        }
    }
}
