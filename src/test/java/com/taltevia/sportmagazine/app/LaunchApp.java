package com.taltevia.sportmagazine.app;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;

/**
 * The start command (mvn test -Dtest=LaunchApp), not one of the tests: starts the stub server,
 * opens the app as the launcher does, waits until the start screen has loaded the issues and
 * prints what it shows.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity main = launch(MainActivity.class, launcher);
        waitFor(() -> ScreensTest.shown(main) != null);
        drain();

        View list = ScreensTest.shown(main).getView();
        System.out.println();
        System.out.println("== " + main.getTitle() + " ==");
        System.out.println("Featured: " + ScreensTest.text(list, R.id.tvTitle));
        System.out.println("  " + ScreensTest.text(list, R.id.description));
        ListAdapter cells = ScreensTest.grid(main).getOriginalAdapter();
        for (int p = 0; p < cells.getCount(); p++) {
            // Each cell as the grid builds it, also those scrolled off the screen.
            View cell = cells.getView(p, null, ScreensTest.grid(main));
            System.out.println("Cell " + (p + 1) + ": " + ScreensTest.text(cell, R.id.tvTitle)
                    + " | " + ScreensTest.text(cell, R.id.price));
        }
        System.out.println();
    }
}
