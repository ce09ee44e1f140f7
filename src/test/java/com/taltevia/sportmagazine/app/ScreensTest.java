package com.taltevia.sportmagazine.app;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

public class ScreensTest extends AppTestBase {

    @Test
    public void startOnEmptyStoreFetchesAndShowsTheIssueList() throws Exception {
        MainActivity main = launch(MainActivity.class, null);
        assertEquals(View.VISIBLE, main.loadingParent.getVisibility());
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.frame_container) != null);
        drain();
        assertEquals(View.GONE, main.loadingParent.getVisibility());
        View root = main.findViewById(R.id.frame_container);
        assertEquals("New", ((TextView) root.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Skiing and skating: who to watch this season.",
                ((TextView) root.findViewById(R.id.description)).getText().toString());
        GridView grid = find(root, GridView.class);
        System.out.println("count " + grid.getAdapter().getCount());
    }
}
