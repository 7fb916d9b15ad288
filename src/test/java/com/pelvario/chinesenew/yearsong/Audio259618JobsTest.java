package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Audio259618JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    Class<? extends IntentService> mgr;

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Intent nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        System.out.println("STARTED: " + (i == null ? null : i.getAction() + " -> " + i.getComponent()));
        return i;
    }

    void runManager() {
        Intent i = nextService();
        while (!i.getComponent().getClassName().endsWith("PlaylistManager")) i = nextService();
        Robolectric.buildIntentService(mgr, i).create().handleIntent();
        idle();
    }

    void runAudio() {
        Intent i = nextService();
        while (i.getAction().endsWith("START")) i = nextService();
        service.onStartCommand(i, 0, 1);
        idle();
    }

    void dump(Activity s) {
        RecyclerView r = (RecyclerView) s.findViewById(R.id.recycler);
        System.out.println("adapter=" + (r.getAdapter() == null ? null : r.getAdapter().getItemCount()) + " children=" + r.getChildCount());
        for (int i = 0; i < r.getChildCount(); i++) {
            System.out.println("  row " + ((TextView) r.getChildAt(i).findViewById(android.R.id.text1)).getText() + " / " + ((TextView) r.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        System.out.println("title=" + ((TextView) s.findViewById(R.id.track_title)).getText() + " cur=" + ((TextView) s.findViewById(R.id.time_current)).getText() + " tot=" + ((TextView) s.findViewById(R.id.time_total)).getText()
            + " play=" + s.findViewById(R.id.play).getVisibility() + " pause=" + s.findViewById(R.id.pause).getVisibility() + " state=" + service.getPlaybackState() + " item=" + (service.getCurrentItem() == null ? null : service.getCurrentItem().uri));
    }

    Object field(Object o, String n) throws Exception { java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }

    @Test public void jobs18() throws Exception { jobs(Audio259618.class, Audio259618_PlaylistManager.class, "trackInfoTask", "trackInfoTitle", "trackInfoDescription"); }
    @Test public void jobs19() throws Exception { jobs(Audio259619.class, Audio259619_PlaylistManager.class, "pendingTask", "infoTitle", "infoDescription"); }

    <A extends Activity> void jobs(Class<A> cls, Class<? extends IntentService> m, String taskF, String titleF, String descF) throws Exception {
        mgr = m;
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(cls), 0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        ActivityController<A> c = Robolectric.buildActivity(cls, open).setup();
        A s = c.get();
        idle();
        runManager();
        runManager();
        idle();
        dump(s);
        RecyclerView r = (RecyclerView) s.findViewById(R.id.recycler);
        r.getChildAt(1).performClick();
        runAudio();
        dump(s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        dump(s);
        s.findViewById(R.id.pause).performClick(); runAudio(); dump(s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        System.out.println("blink cur vis=" + s.findViewById(R.id.time_current).getVisibility());
        s.findViewById(R.id.play).performClick(); runAudio(); dump(s);
        s.findViewById(R.id.next).performClick(); runAudio(); dump(s);
        s.findViewById(R.id.prev).performClick(); runAudio(); dump(s);
        SeekBar sb = (SeekBar) s.findViewById(R.id.seekbar);
        System.out.println("seek max=" + sb.getMax() + " enabled=" + sb.isEnabled());
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 1000, true);
        dump(s); System.out.println("pos=" + service.getPosition());
        assertTrue(s.onOptionsItemSelected(new RoboMenuItem(R.id.stop))); runAudio(); dump(s);
        s.findViewById(R.id.indicator_shuffle).performClick();
        System.out.println("shuffle=" + s.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0).getAll());
        s.findViewById(R.id.indicator_repeat).performClick();
        System.out.println("repeat=" + s.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0).getAll() + " svc=" + service.getRepeatMode());
        s.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        s.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        System.out.println("menu modes=" + s.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0).getAll() + " svc=" + service.getRepeatMode());
        dump(s);
        s.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(s).getNextStartedActivity();
        System.out.println("share: " + share + " " + (share == null ? null : share.getStringExtra(Intent.EXTRA_TEXT)));
        android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(s);
        r.getChildAt(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) System.out.println("ctx " + menu.getItem(i).getGroupId() + " " + menu.getItem(i).getItemId() + " " + menu.getItem(i).getTitle());
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 4) s.onContextItemSelected(menu.getItem(i));
        share = shadowOf(s).getNextStartedActivity();
        System.out.println("ctx share: " + (share == null ? null : share.getStringExtra(Intent.EXTRA_TEXT)));
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 6) s.onContextItemSelected(menu.getItem(i));
        Object t = field(s, taskF);
        if (t != null) ((android.os.AsyncTask) t).get();
        idle(); idle();
        System.out.println("info dialog: showing=" + field(s, "showingTrackInfo") + " title=" + field(s, titleF) + " desc=" + field(s, descF) + " latest=" + org.robolectric.shadows.ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        for (int g : new int[] {1, 2, 3}) {
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == g) s.onContextItemSelected(menu.getItem(i));
            idle();
            Intent rt = nextService();
            System.out.println("ringtone " + g + " intent: " + rt + " " + (rt == null ? null : rt.getExtras()));
            if (rt != null) { Robolectric.buildService(SetRingtoneService.class, rt).create().startCommand(0, 1); idle();
                System.out.println("ringtone now: " + android.media.RingtoneManager.getActualDefaultRingtoneUri(app, rt.getIntExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", 0)) + " bc=" + shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size()-1)); }
        }
        System.out.println("latest dialog: " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(s).getNextStartedActivity();
        System.out.println("up: " + up + " finishing=" + s.isFinishing());
        s.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent ex = nextService();
        System.out.println("refresh -> " + (ex == null ? null : ex.getAction()));
        if (ex != null) { Robolectric.buildIntentService(mgr, ex).create().handleIntent(); idle(); dump(s); }
        c.pause().stop().destroy();
        Intent save; while ((save = nextService()) != null) {}
        ActivityController<A> c2 = Robolectric.buildActivity(cls, open).setup();
        idle();
        runManager();
        dump(c2.get());
    }
}
