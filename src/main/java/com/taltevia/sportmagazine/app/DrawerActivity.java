/*
 * Provides the start screen's frame, loading view and a three-item navigation drawer, and leaves
 * refresh() empty for subclasses to fill with the issue list. The Issues drawer item calls
 * refresh(), and so does each local refresh broadcast. The receiver is registered in onResume and
 * removed in onPause, so broadcasts reach refresh() only while the screen is in the foreground,
 * and one sent while it is paused is not replayed later. Library swaps LibraryListFragment into
 * frame_container, and Settings starts SettingsActivity.
 */
package com.taltevia.sportmagazine.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.taltevia.sportmagazine.app.Fragment.LibraryListFragment;

/**
 * Base of the start screen: the frame that the lists replace, the loading view and the navigation
 * drawer. While in the foreground it calls refresh() on every local "refresh" broadcast.
 */
public class DrawerActivity extends AppCompatActivity {

    /**
     * Identifiers the click listener switches on. They must stay distinct, since two equal case
     * constants would not compile.
     */
    private static final int ISSUES = 1;
    private static final int LIBRARY = 2;
    private static final int SETTINGS = 3;

    /**
     * Protected so subclasses can show or hide it; null until onCreate has set the content view.
     */
    protected View loadingParent;

    /**
     * One instance for the activity's whole life, so onPause removes the very object that onResume
     * registered.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        loadingParent = findViewById(R.id.loading_parent);

        // The built Drawer is not kept, so no code here can open, close or reselect it afterwards.
        new DrawerBuilder().withActivity(this)
                .withTranslucentStatusBar(false)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(R.string.issues).withIdentifier(ISSUES),
                        new PrimaryDrawerItem().withName(R.string.library).withIdentifier(LIBRARY),
                        new PrimaryDrawerItem().withName(R.string.settings).withIdentifier(SETTINGS))
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {
                        // An identifier other than the three matches no case, and the click does
                        // nothing here.
                        switch (drawerItem.getIdentifier()) {
                            case ISSUES:
                                refresh();
                                break;
                            case LIBRARY:
                                getSupportFragmentManager().beginTransaction()
                                        .replace(R.id.frame_container, new LibraryListFragment()).commit();
                                break;
                            case SETTINGS:
                                startActivity(new Intent(DrawerActivity.this, SettingsActivity.class));
                                break;
                        }
                        // false leaves the click unconsumed, so the drawer library goes on with
                        // its own handling.
                        return false;
                    }
                })
                .build();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here rather than in onCreate, so a refresh sent while the screen is paused
        // does not redraw a hidden list.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(DBHelper.REFRESH_ACTION));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    /**
     * Shows the issues; MainActivity fills it in.
     */
    public void refresh() {
    }
}
