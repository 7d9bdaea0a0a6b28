/*
 * Builds the start screen's list from a resource array of activity class names: each row's title
 * is that activity's label from the manifest, and one extra row for rating the app follows them. A
 * tap on a row starts the matching activity, and the extra row goes to Market247106.
 */
package com.gallavo.naruto.ringtones.offline;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** The app's start: lists the playlist screens under their titles, and the store entry last. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] screenClasses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Full class names, as both ComponentName and setClassName take them.
        screenClasses = getResources().getStringArray(R.array.main_screen_classes);
        List<CharSequence> titles = new ArrayList<>();
        for (String screenClass : screenClasses) {
            try {
                titles.add(getPackageManager().getActivityInfo(new ComponentName(this, screenClass), 0)
                        .loadLabel(getPackageManager()));
            } catch (PackageManager.NameNotFoundException e) {
                // A class missing from the manifest stops this screen from opening at all, rather
                // than showing a row that could not be started.
                throw new IllegalStateException("Screen not in the manifest: " + screenClass, e);
            }
        }
        titles.add(getString(R.string.rate_app));

        ListView entries = (ListView) findViewById(R.id.entries);
        entries.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        entries.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows follow the array order, so with three classes, positions 0 to 2 start screens and
        // position 3 is the rate-app row.
        if (position < screenClasses.length) {
            startActivity(new Intent().setClassName(this, screenClasses[position]));
        } else {
            new Market247106().runIntent(this);
        }
    }
}
