/*
 * Checks SetRingtoneService's failure path. For an asset that cannot be found, the service must
 * broadcast ERROR and copy no file to the public alarms directory. It must also leave the alarm
 * sound setting unset and insert nothing into MediaStore. Before each test, a stub provider takes
 * MediaStore's authority and records every insert, so the assertions can count them.
 */
package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The values of each insert the stub provider receives, in order; empty means the service
     * registered nothing.
     */
    private final List<ContentValues> inserted = new ArrayList<>();

    /**
     * MediaStore as the app (targetSdk 28, legacy storage) meets it: it takes the file path in DATA.
     * Robolectric's own FakeMediaProvider refuses DATA, as MediaProvider does for targetSdk 29+.
     */
    @Before
    public void mediaStore() {
        // Queries return null and updates and deletes change nothing; insert returns the URI with
        // the insert count appended, e.g. id 1 for the first insert.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            @Override public Uri insert(Uri uri, ContentValues values) {
                inserted.add(values);
                return ContentUris.withAppendedId(uri, inserted.size());
            }
        });
    }

    /** Starts the service with the extras the screens send and returns its broadcast. */
    private Intent setAs(String uri, int type) {
        // Calls onHandleIntent directly on the test thread, then requires the last broadcast to
        // carry CATEGORY_DEFAULT.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(uri, "Track", "", AudioItem.TrackType.ASSET));
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio259606");
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent result = sent.get(sent.size() - 1);
        assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
        return result;
    }

    @Test
    public void missingAssetSendsErrorAndSetsNothing() {
        assertEquals(SetRingtoneService.ERROR, setAs("missing.wav", RingtoneManager.TYPE_ALARM).getAction());
        // The missing asset must not leave a file of the same name in the public alarms directory.
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        // No inserts means the service never reached the MediaStore step.
        assertEquals(0, inserted.size());
    }
}
