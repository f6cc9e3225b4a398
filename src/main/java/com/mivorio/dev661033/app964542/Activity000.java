/*
 * Builds the launcher list from the app's own manifest. onCreate asks the PackageManager for every
 * declared activity, skips this class, and fills two parallel lists: the class names in
 * stationClasses and the labels shown through the ArrayAdapter. A tap's list position then indexes
 * stationClasses to start that activity by name.
 */
package com.mivorio.dev661033.app964542;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the station activities that the manifest declares, by their labels
 * (R.string.RadioNNNNNN_activity_title), and opens the one tapped. It is the parent that
 * R.array.activity_000_classes names, so Up from a station comes back here.
 */
public class Activity000 extends MivorioActivity implements AdapterView.OnItemClickListener {
    /**
     * Class names in the same order as the adapter's titles, so a list position maps straight to
     * its activity. It is filled only once, in onCreate.
     */
    private final List<String> stationClasses = new ArrayList<String>();

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<CharSequence> titles = new ArrayList<CharSequence>();
        PackageManager pm = getPackageManager();
        try {
            ActivityInfo[] activities = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            if (activities != null) {
                for (ActivityInfo info : activities) {
                    // Leaves the launcher itself out, so it never lists or reopens itself.
                    if (!info.name.equals(getClass().getName())) {
                        stationClasses.add(info.name);
                        titles.add(info.loadLabel(pm));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // our own package is always there
        }

        ListView list = (ListView) findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // setClassName with this context's package starts the activity by its manifest name,
        // without needing a class reference.
        startActivity(new Intent().setClassName(this, stationClasses.get(position)));
    }
}
