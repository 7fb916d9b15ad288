package com.pelvario.chinesenew.yearsong;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
public class Audio259610S2JobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    AudioService service;

    void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    Intent nextService() {
        Intent i = shadowOf(app).getNextStartedService();
        System.out.println("STARTED: " + (i == null ? null : i.getAction() + " -> " + i.getComponent()));
        return i;
    }

    void runManager() {
        Intent i = nextService();
        while (!i.getComponent().getClassName().endsWith("PlaylistManager")) i = nextService();
        Robolectric.buildIntentService(Audio259610_PlaylistManager.class, i).create().handleIntent();
        idle();
    }

    void runAudio() {
        Intent i = nextService();
        while (i.getAction().endsWith("START")) i = nextService();
        service.onStartCommand(i, 0, 1);
        idle();
    }

    void dump(Audio259610 s) {
        RecyclerView r = (RecyclerView) s.findViewById(R.id.recycler);
        System.out.println("adapter=" + (r.getAdapter() == null ? null : r.getAdapter().getItemCount()) + " children=" + r.getChildCount());
        for (int i = 0; i < r.getChildCount(); i++) {
            System.out.println("  row " + ((TextView) r.getChildAt(i).findViewById(android.R.id.text1)).getText() + " / " + ((TextView) r.getChildAt(i).findViewById(android.R.id.text2)).getText());
        }
        System.out.println("title=" + ((TextView) s.findViewById(R.id.track_title)).getText() + " cur=" + ((TextView) s.findViewById(R.id.time_current)).getText() + "(vis " + s.findViewById(R.id.time_current).getVisibility() + ") tot=" + ((TextView) s.findViewById(R.id.time_total)).getText()
            + " play=" + s.findViewById(R.id.play).getVisibility() + " pause=" + s.findViewById(R.id.pause).getVisibility() + " state=" + service.getPlaybackState() + " item=" + (service.getCurrentItem() == null ? null : service.getCurrentItem().uri) + " pos=" + service.getPosition());
    }

    @Test
    public void jobs() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, Arrays.asList(Activity000.SCREENS).indexOf(Audio259610.class), 0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        ActivityController<Audio259610> c = Robolectric.buildActivity(Audio259610.class, open).setup();
        Audio259610 s = c.get();
        System.out.println("title: " + s.getSupportActionBar().getTitle());
        idle();
        runManager();
        System.out.println("status after 1=" + Audio259610_PlaylistManager.getStatus(s));
        runManager();
        System.out.println("status after 2=" + Audio259610_PlaylistManager.getStatus(s));
        idle();
        dump(s);
        RecyclerView r = (RecyclerView) s.findViewById(R.id.recycler);
        r.getChildAt(1).performClick();
        runAudio();
        dump(s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        dump(s);
        s.findViewById(R.id.pause).performClick(); runAudio(); dump(s);
        s.findViewById(R.id.play).performClick(); runAudio(); dump(s);
        s.findViewById(R.id.next).performClick(); runAudio(); dump(s);
        s.findViewById(R.id.prev).performClick(); runAudio(); dump(s);
        SeekBar sb = (SeekBar) s.findViewById(R.id.seekbar);
        System.out.println("seek max=" + sb.getMax() + " enabled=" + sb.isEnabled());
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 1000, true);
        idle();
        dump(s);
        System.out.println("stop menu: " + s.onOptionsItemSelected(new RoboMenuItem(R.id.stop))); runAudio(); dump(s);
        s.findViewById(R.id.indicator_shuffle).performClick();
        System.out.println("shuffle=" + s.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0).getAll() + " svc=" + service.getShuffleMode());
        s.findViewById(R.id.indicator_repeat).performClick();
        System.out.println("repeat=" + s.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0).getAll() + " svc=" + service.getRepeatMode());
        s.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        s.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        System.out.println("menu modes=" + s.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0).getAll() + " svc=" + service.getRepeatMode() + " " + service.getShuffleMode());
        dump(s);
        s.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent share = shadowOf(s).getNextStartedActivity();
        System.out.println("share: " + share + " " + (share == null ? null : share.getExtras()));
        for (int row = 0; row < 3; row++) {
            android.view.ContextMenu menu = new com.android.internal.view.menu.ContextMenuBuilder(s);
            r.getChildAt(row).createContextMenu(menu);
            for (int i = 0; i < menu.size(); i++) System.out.println("ctx " + menu.getItem(i).getGroupId() + " " + menu.getItem(i).getItemId() + " " + menu.getItem(i).getTitle());
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 4) s.onContextItemSelected(menu.getItem(i));
            share = shadowOf(s).getNextStartedActivity();
            System.out.println("ctx share: " + (share == null ? null : share.getExtras()));
            for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == 6) s.onContextItemSelected(menu.getItem(i));
            if (s.trackInfoTask != null) s.trackInfoTask.get();
            idle(); idle();
            System.out.println("info dialog: showing=" + s.showingTrackInfo + " title=" + s.trackInfoTitle + " desc=" + s.trackInfoDescription + " year=" + s.trackInfoYear + " artist=" + s.trackInfoArtist + " latest=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            if (d != null) { System.out.println("dialog showing=" + d.isShowing()); d.dismiss(); }
            shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
            for (int g = 1; g <= 3; g++)
              for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).getGroupId() == g) {
                s.onContextItemSelected(menu.getItem(i));
                idle();
                Intent rt = nextService();
                System.out.println("ringtone intent g" + g + ": " + rt + " " + (rt == null ? null : rt.getExtras()));
                if (rt != null) { Robolectric.buildService(SetRingtoneService.class, rt).create().startCommand(0, 1); idle();
                    System.out.println("ringtone now: " + android.media.RingtoneManager.getActualDefaultRingtoneUri(app, rt.getIntExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.RINGTONE_TYPE", 0)) + " bc=" + shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size()-1)); }
              }
        }
        System.out.println("latest dialog: " + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        s.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(s).getNextStartedActivity();
        System.out.println("up: " + up + " finishing=" + s.isFinishing());
        s.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        Intent ex = nextService();
        System.out.println("refresh -> " + (ex == null ? null : ex.getAction()));
        if (ex != null) { Robolectric.buildIntentService(Audio259610_PlaylistManager.class, ex).create().handleIntent(); idle(); dump(s);
            System.out.println("status after refresh=" + Audio259610_PlaylistManager.getStatus(s)); }
        c.pause().stop().destroy();
        Intent save; while ((save = nextService()) != null) {
            if (save.getComponent().getClassName().endsWith("PlaylistManager")) { Robolectric.buildIntentService(Audio259610_PlaylistManager.class, save).create().handleIntent(); idle(); }
        }
        System.out.println("status after close=" + Audio259610_PlaylistManager.getStatus(s));
        ActivityController<Audio259610> c2 = Robolectric.buildActivity(Audio259610.class, open).setup();
        idle();
        runManager();
        dump(c2.get());
        System.out.println("status=" + Audio259610_PlaylistManager.getStatus(c2.get()));
        System.out.println("next after later open: " + shadowOf(app).peekNextStartedService());
    }
}
