/*
 * Runs on the IntentService worker thread: onHandleIntent calls setSound and turns its true or
 * false into a broadcast with no extras. setSound reads the three extras, picks the shared folder
 * from the sound type, streams the source bytes into a file there, inserts a MediaStore row for
 * that file and points the system default of the same type at the row. Any IOException or
 * RuntimeException, or a null insert result, makes setSound return false, so the caller gets one
 * ERROR broadcast.
 */
package com.pelvario.chinesenew.yearsong;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an item's audio (an asset in assets/<folder>/ or a file) into the shared Ringtones,
 * Notifications or Alarms folder, registers the copy with MediaStore and makes it the default
 * sound of that type. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * AUDIO_ITEM holds a parcelable AudioItem, AUDIO_FOLDER an optional asset subfolder, and
     * RINGTONE_TYPE a RingtoneManager type constant that defaults to TYPE_RINGTONE when absent.
     */
    public static final String AUDIO_ITEM = "com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE";
    /**
     * RINGTONE_SET and ERROR are broadcast actions, not extras.
     */
    public static final String RINGTONE_SET = "com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.pelvario.chinesenew.yearsong.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result = new Intent(setSound(intent) ? RINGTONE_SET : ERROR);
        // IntentFilter matching requires every category of the intent to be listed in the filter,
        // so a receiver's filter must declare CATEGORY_DEFAULT to get these broadcasts.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    private boolean setSound(Intent intent) {
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            String folder = intent.getStringExtra(AUDIO_FOLDER);
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // Any type other than notification or alarm, TYPE_ALL for example, goes to the
            // Ringtones folder, and all three IS_ flags below are then false.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream
            // below throws and the service reports ERROR.
            dir.mkdirs();
            // Only the last path segment is kept ("sounds/track1.wav" becomes track1.wav), and a
            // file of that name already in the folder is overwritten.
            File file = new File(dir, new File(item.uri).getName());

            // For an asset a non-empty folder is prefixed, so folder "Audio259606" and uri
            // "track1.wav" open "Audio259606/track1.wav". Any other item's uri is opened as a
            // local file path.
            InputStream in;
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else {
                in = new FileInputStream(item.uri);
            }
            // The nested finally blocks close the output before the input and still close the
            // input when opening the output fails.
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }

            String path = file.getAbsolutePath();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The table is chosen from the file path. A null result means no row was made, so the
            // default is left unchanged.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
            if (uri == null) {
                return false;
            }
            // This writes a system setting. A SecurityException thrown here is a RuntimeException,
            // so it is caught below and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | RuntimeException ex) {
            // The cause is only logged; the ERROR broadcast carries no detail.
            ex.printStackTrace();
            return false;
        }
    }
}
