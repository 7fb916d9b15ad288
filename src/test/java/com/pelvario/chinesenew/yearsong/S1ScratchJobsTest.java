package com.pelvario.chinesenew.yearsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class S1ScratchJobsTest {
    static void p(Object o) { System.err.println("DBG " + o); }

    static String txt(Activity a, int id) {
        View v = a.findViewById(id);
        return v == null ? "null" : ((TextView) v).getText() + (v.getVisibility() == View.VISIBLE ? "" : "(hidden)");
    }

    static void state(String what, Activity a, AudioService s) {
        SeekBar sb = (SeekBar) a.findViewById(R.id.seekbar);
        p(what + ": state=" + s.getPlaybackState() + " item=" + (s.getCurrentItem() == null ? null : s.getCurrentItem().uri)
                + " pos=" + s.getPosition() + " title=" + txt(a, R.id.track_title) + " cur=" + txt(a, R.id.time_current)
                + " tot=" + txt(a, R.id.time_total) + " seek=" + sb.getProgress() + "/" + sb.getMax() + " en=" + sb.isEnabled()
                + " play=" + a.findViewById(R.id.play).getVisibility() + " pause=" + a.findViewById(R.id.pause).getVisibility()
                + " toast=" + ShadowToast.getTextOfLatestToast());
    }

    void jobs(Class<? extends Activity> cls, Class<? extends IntentService> mgr) {
        AudioService s = ScreenTestSupport.bindAudioService();
        ActivityController<? extends Activity> c = ScreenTestSupport.launch(cls);
        Activity a = c.get();
        p("mgr1 " + ScreenTestSupport.runManager(mgr));
        p("mgr2 " + ScreenTestSupport.runManager(mgr));
        p("mgr3 " + ScreenTestSupport.runManager(mgr));
        RecyclerView rows = (RecyclerView) a.findViewById(R.id.recycler);
        p("rows " + rows.getChildCount() + " title=" + a.getTitle());
        state("before", a, s);
        rows.getChildAt(0).performClick();
        p("svc " + ScreenTestSupport.runAudioService(s));
        state("tap0", a, s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        state("1.1s", a, s);
        a.findViewById(R.id.pause).performClick();
        ScreenTestSupport.runAudioService(s);
        state("pause", a, s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        state("pause+600", a, s);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        state("pause+1200", a, s);
        a.findViewById(R.id.play).performClick();
        ScreenTestSupport.runAudioService(s);
        state("resume", a, s);
        a.findViewById(R.id.next).performClick();
        ScreenTestSupport.runAudioService(s);
        state("next", a, s);
        a.findViewById(R.id.prev).performClick();
        ScreenTestSupport.runAudioService(s);
        state("prev", a, s);
        SeekBar sb = (SeekBar) a.findViewById(R.id.seekbar);
        shadowOf(sb).getOnSeekBarChangeListener().onProgressChanged(sb, 700, true);
        ScreenTestSupport.idle();
        state("seek", a, s);
        shadowOf(a).clickMenuItem(R.id.stop);
        ScreenTestSupport.runAudioService(s);
        state("stop(menu)", a, s);
        android.content.SharedPreferences pr = a.getSharedPreferences("com.pelvario.chinesenew.yearsong.AudioActivity", 0);
        a.findViewById(R.id.indicator_shuffle).performClick();
        p("shuffle btn " + pr.getAll() + " svc=" + s.getShuffleMode() + " toast=" + ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.indicator_repeat).performClick();
        p("repeat btn " + pr.getAll() + " svc=" + s.getRepeatMode() + " toast=" + ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
        p("menu modes " + pr.getAll() + " svc=" + s.getRepeatMode());
        // long press menu
        a.onContextItemSelected(new RoboMenu().add(4, 1, 0, "share"));
        p("ctx share " + shadowOf(a).getNextStartedActivity());
        a.onContextItemSelected(new RoboMenu().add(6, 2, 0, "info"));
        for (int i = 0; i < 20; i++) { try { Thread.sleep(50); } catch (InterruptedException e) { } ScreenTestSupport.idle(); }
        Dialog d = ShadowDialog.getLatestDialog();
        p("ctx info dialog " + d + " showing=" + (d != null && d.isShowing()));
        if (d != null) {
            View t = d.findViewById(R.id.title_text);
            p("info title " + (t == null ? null : ((TextView) t).getText()) + " desc=" + (d.findViewById(R.id.description_text) == null ? null : ((TextView) d.findViewById(R.id.description_text)).getText()));
        }
        ShadowSettings.setCanWrite(a, true);
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onContextItemSelected(new RoboMenu().add(2, 1, 0, "notif"));
        Intent ring = ScreenTestSupport.nextStartedService(SetRingtoneService.class);
        p("ctx notif " + ring + " " + (ring == null ? "" : ring.getExtras().keySet() + " folder=" + ring.getStringExtra("com.pelvario.chinesenew.yearsong.SetRingtoneService.AUDIO_FOLDER") + " toast=" + ShadowToast.getTextOfLatestToast()));
        rows.getChildAt(1).performClick();
        ScreenTestSupport.runAudioService(s);
        shadowOf(a).clickMenuItem(R.id.share);
        Intent share = shadowOf(a).getNextStartedActivity();
        p("menu share " + share + " " + (share == null ? "" : share.getStringExtra(Intent.EXTRA_TEXT)));
        shadowOf(a).clickMenuItem(R.id.refresh);
        p("refresh mgr " + ScreenTestSupport.runManager(mgr) + " rows=" + rows.getChildCount());
        shadowOf(a).clickMenuItem(android.R.id.home);
        p("up " + shadowOf(a).getNextStartedActivity() + " finishing=" + a.isFinishing());
        c.pause().stop();
        p("stop mgr " + ScreenTestSupport.runManager(mgr));
        c.destroy();
        ActivityController<? extends Activity> c2 = ScreenTestSupport.launch(cls);
        p("2nd open mgr " + ScreenTestSupport.runManager(mgr));
        p("2nd open mgr " + ScreenTestSupport.runManager(mgr));
        p("2nd rows " + ((RecyclerView) c2.get().findViewById(R.id.recycler)).getChildCount());
    }

    @Test
    public void j06() {
        jobs(Audio259606.class, Audio259606_PlaylistManager.class);
    }

    @Test
    public void j07() {
        jobs(Audio259607.class, Audio259607_PlaylistManager.class);
    }
}
