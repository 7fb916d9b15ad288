/*
 * Robolectric tests of the Audio259606 screen's long-press jobs. Each test saves a playlist, opens
 * the screen from the launcher and runs its playlist manager by hand. It then picks a menu entry
 * with select(screen, group, child) and checks the dialogs, started services, files and settings
 * that result. A local HttpServer on a free port serves a status page at /7.html after a delay the
 * test sets, and a stub provider stands in for MediaStore. Services the screen starts do not run
 * by themselves; runRingtoneService runs the ringtone one on the test thread.
 */
package com.pelvario.chinesenew.yearsong;

import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.infoDialog;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.select;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.text;
import static com.pelvario.chinesenew.yearsong.ScreenTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** Audio259606's long-press jobs: track info, ringtone / notification / alarm, download. */
@RunWith(RobolectricTestRunner.class)
public class Audio259606JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it; it is 0
     * unless a test sets it.
     */
    private volatile long statusDelay;
    private HttpServer server;
    private String base;
    private AudioService audioService;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(statusDelay);
            } catch (InterruptedException ignored) {
            }
            // One line of seven comma-separated values ending in a song title, the shape of a
            // SHOUTcast 7.html status page.
            byte[] body = "<html><body>12,1,45,100,9,128,Dragon Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        audioService = ScreenTestSupport.bindAudioService();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Opens the screen from the launcher on a list the test saved where the screen's manager loads it. */
    private Audio259606 openWith(AudioItem... items) throws IOException {
        // Items are added in the order given, so child 0 in select is the first item passed to
        // openWith.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio259606/playlist_740839_633959_259606", "Test");
        for (AudioItem item : items) {
            expander.tracks.add(item);
        }
        // The list is saved under the file name the screen's manager loads. The manager is only
        // run after the screen is open, and it must return a result.
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio259606_playlist.json");
        Audio259606 screen = ScreenTestSupport.openFromLauncher(Audio259606.class);
        assertNotNull(ScreenTestSupport.runManager(Audio259606_PlaylistManager.class));
        return screen;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleAndDescription() throws Exception {
        Audio259606 screen = openWith(new AudioItem("track1.wav", "Bell", "A short bell tone", AudioItem.TrackType.ASSET));
        // Group 6, child 0 is the track-info entry for the first item.
        select(screen, 6, 0);
        waitFor(() -> infoDialog(screen) != null);
        assertEquals("Bell", text(infoDialog(screen), R.id.title_text));
        assertEquals("A short bell tone", text(infoDialog(screen), R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // A 300 ms delay keeps the fetch running while the progress dialog (id 3) is showing. The
        // 600 ms sleep outlasts it, and idle() runs any posted result, so a missing info dialog
        // shows that the cancelled task answered nothing.
        statusDelay = 300;
        Audio259606 screen = openWith(new AudioItem(base + "/stream", "Radio", "Live", AudioItem.TrackType.STREAM));
        select(screen, 6, 0);
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress.isShowing());
        progress.cancel();
        Thread.sleep(600);
        ScreenTestSupport.idle();
        assertNull(infoDialog(screen));
    }

    /** MediaStore as the app (targetSdk 28, legacy storage) meets it: it takes the file path in DATA. */
    private void legacyMediaStore() {
        // Each insert returns the table URI with the next row id (1, 2, 3, …), so a test can tell
        // which insert a setting points to; query returns null.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            private int rows;
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
            @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        });
        // Marking storage as mounted lets the service write to the shared public folders.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Runs the SetRingtoneService the screen started, if any, and tells whether it did. */
    private boolean runRingtoneService() {
        // Null when the screen started no SetRingtoneService.
        Intent intent = ScreenTestSupport.nextStartedService(SetRingtoneService.class);
        if (intent == null) {
            return false;
        }
        // onHandleIntent is called directly and synchronously, so the copied file and the setting
        // exist as soon as this returns.
        org.robolectric.Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        return true;
    }

    @Test
    public void eachSoundTypeIsCopiedAndMadeTheDefault() throws Exception {
        legacyMediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio259606 screen = openWith(new AudioItem("track1.wav", "Bell", "", AudioItem.TrackType.ASSET));
        // Both arrays are indexed by group - 1: group 1 is ringtone, 2 notification, 3 alarm.
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] settings = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT};
        for (int group = 1; group <= 3; group++) {
            select(screen, group, 0);
            assertTrue(runRingtoneService());
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(dirs[group - 1]), "track1.wav").exists());
            // In pass 2, for example, the service makes the stub's second insert, so
            // NOTIFICATION_SOUND must hold a URI ending in id 2.
            assertEquals(group, ContentUris.parseId(Uri.parse(Settings.System.getString(app.getContentResolver(), settings[group - 1]))));
        }
    }

    @Test
    public void refusedStorageSavesNothing() throws Exception {
        legacyMediaStore();
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio259606 screen = openWith(new AudioItem("track1.wav", "Bell", "", AudioItem.TrackType.ASSET));
        select(screen, 3, 0);
        // Without the storage permission the screen asks for it with request code 3. A denied
        // result must then start no service.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(runRingtoneService());
    }

    private void writeSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this app's uid and package; MODE_ERRORED makes the
        // screen see no write-settings access.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.strOpToOp(AppOpsManager.OPSTR_WRITE_SETTINGS), Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void missingWriteSettingsAccessIsAskedForThenTheSaveGoesOn() throws Exception {
        legacyMediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio259606 screen = openWith(new AudioItem("track1.wav", "Bell", "", AudioItem.TrackType.ASSET));
        select(screen, 2, 0);
        // Confirming the prompt must open the system write-settings screen for a result, and no
        // service may start before that result comes back.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertFalse(runRingtoneService());

        // Access is granted before the result is delivered, so the screen goes on and starts the
        // service.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
        assertTrue(runRingtoneService());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() throws Exception {
        legacyMediaStore();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio259606 screen = openWith(new AudioItem(base + "/stream", "Radio", "", AudioItem.TrackType.STREAM));
        select(screen, 2, 0);
        assertFalse(runRingtoneService());
        // Only the first ten characters of the message are compared, so the toast may differ after
        // them.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.unable_to_set_live_stream).substring(0, 10)));
    }

    @Test
    public void downloadEntrySendsDownloadWithTheItemsUri() throws Exception {
        Audio259606 screen = openWith(new AudioItem(base + "/song.mp3", "Song", "", AudioItem.TrackType.URL));
        // Group 11 is the download entry. It must start AudioCacheService with the DOWNLOAD
        // action, the item's uri as FROM_URI and AUTOPLAY set to true.
        select(screen, 11, 0);
        Intent download = ScreenTestSupport.nextStartedService(AudioCacheService.class);
        assertEquals("com.pelvario.chinesenew.yearsong.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(base + "/song.mp3", download.getStringExtra("com.pelvario.chinesenew.yearsong.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.pelvario.chinesenew.yearsong.extra.AUTOPLAY", false));
    }
}
