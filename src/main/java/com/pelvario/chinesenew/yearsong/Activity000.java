/*
 * Builds a list of the playlist screens, labelling each row with the activity's declared label.
 * When a row is tapped, the interstitial helper is given the action that starts that screen. A
 * row's position must match its index in SCREENS, because the click handler relies on that.
 */
package com.pelvario.chinesenew.yearsong;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the playlist screens by their titles and opens the tapped one through
 * the interstitial helper.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * The order sets both the list order and which screen each row opens, since a tapped position
     * indexes straight into this array.
     */
    static final Class<?>[] SCREENS = {
        Audio259606.class,
        Audio259607.class,
        Audio259610.class,
        Audio259612.class,
        Audio259613.class,
        Audio259616.class,
        Audio259618.class,
        Audio259619.class,
        Audio259621.class,
        Audio259622.class,
        Audio259624.class,
        Audio259630.class,
        Audio259632.class,
        Audio259635.class,
    };

    private final InterstitialHelperBase interstitialHelper = new InterstitialHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        PackageManager pm = getPackageManager();
        for (Class<?> screen : SCREENS) {
            try {
                // Falls back to the simple class name when the activity cannot be found, so every
                // entry still gets a row and positions stay aligned.
                adapter.add(pm.getActivityInfo(new ComponentName(this, screen), 0).loadLabel(pm));
            } catch (PackageManager.NameNotFoundException e) {
                adapter.add(screen.getSimpleName());
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The helper decides when the start action runs; position is final so the anonymous
        // Runnable can read it later.
        interstitialHelper.show(this, new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(Activity000.this, SCREENS[position]));
            }
        });
    }
}
