/*
 * Tests the reader screen end to end. Opening the first cell's issue, 102, from the start screen
 * downloads its two pages while a progress dialog counts them. The test then checks that the pages
 * are stored, that the issue is marked read, and that each page shows in its colour and zooms with
 * a pinch. A second test covers an issue with no pages, a page whose image fails to download, that
 * page's large-view placeholder and a device with no network, and checks that none of these marks
 * the issue downloaded. pinch and touch build raw MotionEvents, and shownPage finds the page the
 * pager shows.
 */
package com.taltevia.sportmagazine.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

public class PagesTest extends AppTestBase {

    /**
     * Pixel colours of issue 102's page images as the stub server serves them, in page order.
     */
    private static final int[] PAGE_COLOURS = {0xFF00838F, 0xFFEF6C00};
    /**
     * An address on the stub host that the server does not serve, so downloading it fails.
     */
    private static final String MISSING = "http://www.magazine-host.example/images/missing.png";

    @Test
    public void openingAnIssueDownloadsItsPagesThenShowsThemZoomable() throws Exception {
        MainActivity main = launchMain();
        ScreensTest.clickCell(main, 0);
        // The click is read back as the intent it started, which carries the ISSUE extra, and then
        // launched through AppTestBase.
        Intent open = shadowOf(main).getNextStartedActivity();
        int before = refreshes.get();
        PagesActivity reader = launch(PagesActivity.class, open);
        // The progress dialog is already up when launch returns, since AppTestBase holds
        // background work until the activity is in the foreground.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(() -> refreshes.get() > before);
        drain();

        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The last message counts both pages, and the dialog is dismissed once the download ends.
        assertEquals("Downloading 2/2", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        DBHelper db = new DBHelper(context);
        Issue issue = db.getIssue("102");
        assertTrue(issue.isDownloaded());
        ArrayList<Page> pages = issue.getPages();
        HashSet<String> paths = new HashSet<String>();
        for (int p = 0; p < pages.size(); p++) {
            String path = pages.get(p).getImagePath();
            paths.add(path);
            // Reading a pixel from each saved file checks that page p was stored with its own
            // image. The HashSet then confirms that the two paths differ.
            assertEquals(PAGE_COLOURS[p], BitmapFactory.decodeFile(context.getFileStreamPath(path).getPath()).getPixel(1, 1));
        }
        assertEquals(2, paths.size());
        assertEquals("102", db.getDownloadedIssues().get(0).getID());
        // The start screen, still alive underneath, now labels the issue Read in its price field.
        assertEquals("Read", ScreensTest.text(ScreensTest.cell(main, 0), R.id.price));

        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        for (int p = 0; p < 2; p++) {
            pager.setCurrentItem(p, false);
            // Idling the main looper lets the pager build and attach the new page's fragment
            // before it is looked up.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(PAGE_COLOURS[p], ScreensTest.pixel(shownPage(reader)));
        }

        TouchImageView page = shownPage(reader);
        // Spreading from 100 to 300 pixels triples the span. Only a rise above 1.3 times the
        // fitted scale is required, which leaves room for how the detector measures the spread.
        float fitted = scale(page);
        pinch(page, 100, 200, 300);
        assertTrue(scale(page) > fitted * 1.3f);
    }

    @Test
    public void issueWithoutPagesOrNetworkIsNotDownloaded() throws Exception {
        launchMain();
        // Issue 104 is served with no pages, so opening it shows a toast and an empty pager.
        PagesActivity empty = launch(PagesActivity.class, new Intent(context, PagesActivity.class).putExtra("ISSUE", "104"));
        assertEquals("No pages to download", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewPager) empty.findViewById(R.id.pager)).getAdapter().getCount());

        // a page image that can't be had leaves its issue not downloaded
        DBHelper db = new DBHelper(context);
        Page lost = db.getPage("1031");
        // Pointing page 1031 at MISSING makes that page fail while 1032 still downloads, so the
        // issue stays not downloaded.
        lost.setImageUrl(MISSING);
        db.updatePage(lost);
        launch(PagesActivity.class, new Intent(context, PagesActivity.class).putExtra("ISSUE", "103"));
        drain();
        assertNotNull(db.getPage("1032").getImagePath());
        assertFalse(db.getIssue("103").isDownloaded());

        // and shown large, it keeps its placeholder after one fetch
        int[] placeholders = {0};
        // Overriding setInputStream counts the calls Page makes on this view. Exactly one call
        // after draining shows that the placeholder is set once and that nothing replaces it after
        // the failed fetch.
        lost.setImageView(new TouchImageView(context) {
            @Override
            public void setInputStream(InputStream stream) {
                placeholders[0]++;
            }
        }, Page.LARGE);
        drain();
        assertEquals(1, placeholders[0]);

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, isNetworkConnected is false, so reopening issue 103 shows the
        // no-connection toast and leaves the issue not downloaded.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch(PagesActivity.class, new Intent(context, PagesActivity.class).putExtra("ISSUE", "103"));
        drain();
        assertTrue(ShadowToast.showedToast("You need internet connection to download"));
        assertFalse(new DBHelper(context).getIssue("103").isDownloaded());
    }

    private static TouchImageView shownPage(PagesActivity reader) {
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            // getUserVisibleHint picks the pager's current page, since FragmentStatePagerAdapter
            // also keeps neighbouring pages attached.
            if (fragment != null && fragment.getUserVisibleHint()) {
                return (TouchImageView) fragment.getView().findViewById(R.id.image);
            }
        }
        return null;
    }

    private static float scale(View image) {
        float[] values = new float[9];
        ((TouchImageView) image).getImageMatrix().getValues(values);
        // MSCALE_X is the horizontal scale, which equals the vertical one because zooming scales
        // both alike.
        return values[Matrix.MSCALE_X];
    }

    /** Two fingers on the page, spread from the first span to the others. */
    private static void pinch(View view, float... spans) {
        // Fingers sit on the horizontal centre line, placed symmetrically about the centre, so the
        // pinch's focus stays in the middle of the view.
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, cx);
        // Pointer 1 goes down, and the two fingers sit half the first span either side of the
        // centre: 50 pixels left and right for a span of 100.
        touch(view, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - spans[0] / 2, cx + spans[0] / 2);
        for (int i = 1; i < spans.length; i++) {
            touch(view, down, MotionEvent.ACTION_MOVE, cx - spans[i] / 2, cx + spans[i] / 2);
        }
        float last = spans[spans.length - 1];
        // The pointer-index bits name pointer 1 as the finger that lifts, leaving pointer 0 down
        // until ACTION_UP.
        touch(view, down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - last / 2, cx + last / 2);
        touch(view, down, MotionEvent.ACTION_UP, cx - last / 2);
    }

    private static void touch(View view, long down, int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their indices, which the pointer-index bits in pinch rely on.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = view.getHeight() / 2f;
        }
        // The pause gives each event a distinct, later event time, so the scale detector sees the
        // gesture move forward.
        SystemClock.sleep(10);
        // Every event carries the gesture's down time, which ties them into one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
}
