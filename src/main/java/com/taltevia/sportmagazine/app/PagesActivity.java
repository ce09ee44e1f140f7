/*
 * Loads the issue named by the ISSUE extra from DBHelper and pages through its page images with a
 * ViewPager, one ZoomableImageFragment per page. The refresh receiver is registered in onCreate,
 * before the first showPages call, and kept until onDestroy, so a download that finishes while
 * this screen is in the background still rebuilds the pager. When the loaded issue is not
 * downloaded, onCreate hands it to DownloadManager. Each refresh broadcast makes showPages load
 * the issue again and set a fresh adapter.
 */
package com.taltevia.sportmagazine.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows the pages of the issue whose id is in the "ISSUE" extra, one per screen. An issue that is
 * not downloaded yet is downloaded on opening, and its pages show again from the saved images when
 * the download's "refresh" broadcast arrives.
 */
public class PagesActivity extends AppCompatActivity {

    /**
     * Fixed in onCreate; every showPages call uses it to reload the issue.
     */
    private String issueId;
    private ViewPager pager;

    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showPages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pages);
        pager = (ViewPager) findViewById(R.id.pager);
        issueId = getIntent().getStringExtra("ISSUE");

        // Registered before the download starts, so a refresh sent the moment it finishes is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter(DBHelper.REFRESH_ACTION));
        // showPages runs first, so the pager shows whatever pages already exist, and the issue it
        // returns decides whether to download.
        Issue issue = showPages();
        if (!issue.isDownloaded()) {
            new DownloadManager(this).downloadIssue(issue, true);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    private Issue showPages() {
        DBHelper db = new DBHelper(this);
        Issue issue = db.getIssue(issueId);
        db.close();
        // An issue without pages gives an empty pager rather than a null list. The list is final
        // so the adapter's methods can read it.
        final ArrayList<Page> pages = issue.hasPages() ? issue.getPages() : new ArrayList<Page>();
        // Setting a new adapter each time makes the pager drop fragments built from earlier image
        // paths.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each fragment gets only the page's stored image path, read when that page is
                // built.
                return ZoomableImageFragment.newInstance(pages.get(position).getImagePath());
            }

            @Override
            public int getCount() {
                return pages.size();
            }
        });
        return issue;
    }
}
