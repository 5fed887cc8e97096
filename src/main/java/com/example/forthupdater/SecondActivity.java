/*
 * Shows every activity that answers a MAIN/LAUNCHER intent in a grid with its icon, label and
 * package name, opens a tapped app's package, and closes on the back button. The app list is
 * queried once in onCreate, and the adapter and the click listener both use it, so a grid position
 * means the same entry to each. Apps installed later show up only when the activity is created
 * again.
 */
package com.example.forthupdater;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SecondActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        final PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Gives one entry per launcher activity, so a package with two of them shows twice and
        // both tiles open the same package.
        final List<ResolveInfo> apps = pm.queryIntentActivities(launcher, 0);

        GridView grid = (GridView) findViewById(R.id.grd_allApps);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return apps.size();
            }

            public Object getItem(int position) {
                return apps.get(position);
            }

            public long getItemId(int position) {
                // The position serves as the id; this holds steady because the list never changes
                // after onCreate.
                return position;
            }

            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row is reused as it is; all three fields are overwritten below, so no
                // stale app data survives the reuse.
                if (view == null) {
                    view = LayoutInflater.from(SecondActivity.this).inflate(R.layout.grid_item, parent, false);
                }
                ResolveInfo app = apps.get(position);
                ((ImageView) view.findViewById(R.id.img_icon)).setImageDrawable(app.loadIcon(pm));
                ((TextView) view.findViewById(R.id.txt_label)).setText(app.loadLabel(pm));
                ((TextView) view.findViewById(R.id.txt_name)).setText(app.activityInfo.packageName);
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starts the package's own launch intent, which is not necessarily the activity
                // that was tapped.
                startActivity(pm.getLaunchIntentForPackage(apps.get(position).activityInfo.packageName));
            }
        });

        findViewById(R.id.second_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back only finishes this screen, which returns to whatever started it.
                finish();
            }
        });
    }
}
