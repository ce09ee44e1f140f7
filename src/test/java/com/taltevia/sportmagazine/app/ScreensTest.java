/*
 * Drives MainActivity and SettingsActivity under Robolectric to check what the screens show and
 * do. The first start fills an empty store behind a loading view. The issue list's header and grid
 * cells open PagesActivity, a pull on the list reloads it, and the drawer switches to the library
 * or to settings. Tests reach into views through static helpers: shown finds the fragment in
 * frame_container, grid and cell locate grid cells past the header rows, and text, pixel and top
 * read labels, image colours and screen positions. PushTest reuses cell, text, shown and
 * openedIssue.
 */
package com.taltevia.sportmagazine.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltevia.sportmagazine.app.Fragment.IssueListFragment;
import com.taltevia.sportmagazine.app.Fragment.LibraryListFragment;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import org.junit.Test;

import java.time.Duration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends AppTestBase {

    @Test
    public void startFetchesOnEmptyStoreThenShowsStoredIssuesAtOnce() throws Exception {
        // Right after launch, before any wait, the fetch has not completed. The loading view must
        // show, and frame_container must hold no fragment.
        MainActivity main = launch(MainActivity.class, null);
        assertEquals(View.VISIBLE, main.loadingParent.getVisibility());
        assertNull(shown(main));
        waitFor(() -> shown(main) instanceof IssueListFragment);
        drain();
        assertEquals(View.GONE, main.loadingParent.getVisibility());
        View list = shown(main).getView();
        assertEquals("New", text(list, R.id.tvTitle));
        assertEquals("Skiing and skating: who to watch this season.", text(list, R.id.description));
        // Colour checks read one pixel of each loaded bitmap, so the expected ARGB values follow
        // from the images the server returns.
        assertEquals(0xFFC62828, pixel((ImageView) list.findViewById(R.id.ivIcon)));
        View cell = cell(main, 0);
        assertEquals("Autumn Football Special", text(cell, R.id.tvTitle));
        assertEquals("$2.99", text(cell, R.id.price));
        assertEquals(0xFF6A1B9A, pixel((ImageView) cell.findViewById(R.id.ivIcon)));
        // The original adapter is the one the grid wraps, so its count leaves out header cells.
        assertEquals(3, grid(main).getOriginalAdapter().getCount());

        // A second launch finds issues already stored and must show the list at once, with no
        // loading view.
        MainActivity again = launch(MainActivity.class, null);
        assertEquals(View.GONE, again.loadingParent.getVisibility());
        assertTrue(shown(again) instanceof IssueListFragment);

        // the list and the opened drawer's three rows lie below the action bar
        View bar = main.findViewById(R.id.action_bar);
        // This is the screen y of the action bar's bottom edge. The container and the first drawer
        // row must start at or below it.
        int barBottom = top(bar) + bar.getHeight();
        assertTrue(top(main.findViewById(R.id.frame_container)) >= barBottom);
        find(main.getWindow().getDecorView(), DrawerLayout.class).openDrawer(GravityCompat.START);
        // Idling the main looper lets the drawer's opening and its row layout finish before the
        // rows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ListView drawer = find(main.getWindow().getDecorView(), ListView.class);
        assertEquals(3, drawer.getChildCount());
        assertTrue(top(drawer.getChildAt(0)) >= barBottom);
    }

    @Test
    public void startWithoutNetworkAsksForInternet() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app must show the toast and keep the loading view.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = launch(MainActivity.class, null);
        assertEquals("You need internet to download content", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.loadingParent.getVisibility());
    }

    @Test
    public void issueListOpensIssuesMarksReadOnesAndRefreshes() throws Exception {
        MainActivity main = launchMain();
        // The header's icon opens the featured issue, 101, and grid cell 1 opens 103.
        shown(main).getView().findViewById(R.id.ivIcon).performClick();
        assertEquals("101", openedIssue(main));
        clickCell(main, 1);
        assertEquals("103", openedIssue(main));

        Fragment before = shown(main);
        int refreshesBefore = refreshes.get();
        SwipeRefreshLayout pull = find(before.getView(), SwipeRefreshLayout.class);
        // The indicator is set by hand, and onRefresh must clear it at once, before the reload
        // finishes.
        pull.setRefreshing(true);
        ((IssueListFragment) before).onRefresh();
        assertFalse(pull.isRefreshing());
        // The reload replaces the fragment, so the wait also requires a different instance in
        // frame_container.
        waitFor(() -> refreshes.get() > refreshesBefore && shown(main) != before);
        drain();

        DBHelper db = new DBHelper(context);
        Issue featured = db.getIssue("101");
        // With empty content the header must show the description asserted below. A downloaded
        // issue's price must read "Read" in green after the local "refresh" broadcast redraws the
        // list from the store.
        featured.setContent("");
        db.updateIssue(featured);
        Issue read = db.getIssue("102");
        read.setIsDownloaded(true);
        db.updateIssue(read);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("refresh"));
        drain();
        assertEquals("Check out our brilliant featured issue this week.", text(shown(main).getView(), R.id.description));
        TextView price = (TextView) cell(main, 0).findViewById(R.id.price);
        assertEquals("Read", price.getText().toString());
        assertEquals(0xFF00AA00, price.getCurrentTextColor());
        // Cell 1 (103) is not downloaded and still shows its price.
        assertEquals("$1.99", text(cell(main, 1), R.id.price));
    }

    @Test
    public void libraryListsOnlyDownloadedIssues() throws Exception {
        MainActivity main = launchMain();
        DBHelper db = new DBHelper(context);
        // Only 101 and 103 are marked downloaded, and the library grid must list exactly these
        // two, with 103 as the second cell.
        for (String id : new String[]{"101", "103"}) {
            Issue issue = db.getIssue(id);
            issue.setIsDownloaded(true);
            db.updateIssue(issue);
        }
        clickDrawer(main, 1);
        assertTrue(shown(main) instanceof LibraryListFragment);
        assertEquals(2, grid(main).getOriginalAdapter().getCount());
        assertEquals("Summer Athletics", text(cell(main, 1), R.id.tvTitle));
        clickCell(main, 1);
        assertEquals("103", openedIssue(main));

        // a pull whose fetch fails stops its indicator and shows why
        server.stop();
        SwipeRefreshLayout pull = find(shown(main).getView(), SwipeRefreshLayout.class);
        pull.setRefreshing(true);
        ((LibraryListFragment) shown(main)).onRefresh();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(pull.isRefreshing());
        serverUp();
    }

    @Test
    public void settingsOpenFromTheDrawerAndReachThePushReceiver() throws Exception {
        MainActivity main = launchMain();
        // Drawer item 2 must start SettingsActivity. The test reads that intent and launches it.
        clickDrawer(main, 2);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), opened.getComponent().getClassName());
        SettingsActivity settings = launch(SettingsActivity.class, opened);
        ListView prefs = settings.getListView();
        // The settings list has four rows. Clicking row 0 must turn "notifications_new_issue" off,
        // since it reads false where the default is true.
        assertEquals(4, prefs.getAdapter().getCount());
        prefs.performItemClick(null, 0, 0);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_new_issue", true));

        // A new issue pushed with that setting off must notify without sound or vibration.
        PushTest.push(context, "{\"issue\":" + PushTest.quote(PushTest.issueJson("201", "Quiet issue")) + "}");
        waitFor(() -> PushTest.notifications(context).size() == 1);
        assertNull(PushTest.notifications(context).get(0).sound);
        assertNull(PushTest.notifications(context).get(0).vibrate);
    }

    static Fragment shown(MainActivity main) {
        // Returns the fragment currently in the container, or null before one is added.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    static GridViewWithHeaderAndFooter grid(MainActivity main) {
        return find(shown(main).getView(), GridViewWithHeaderAndFooter.class);
    }

    /** The view of grid cell p, counted after the header. */
    static View cell(MainActivity main, int p) {
        GridViewWithHeaderAndFooter grid = grid(main);
        // Adapter positions count header cells, and each header row fills numColumns positions.
        // With one header row and two columns, cell 1 is position 3. Subtracting the first visible
        // position turns that into a child index.
        int position = grid.getHeaderViewCount() * grid.getNumColumns() + p;
        return grid.getChildAt(position - grid.getFirstVisiblePosition());
    }

    static void clickCell(MainActivity main, int p) {
        GridViewWithHeaderAndFooter grid = grid(main);
        // Passes the cell's view, its header-shifted position and p as the id, as a tap on that
        // cell would.
        grid.performItemClick(cell(main, p), grid.getHeaderViewCount() * grid.getNumColumns() + p, p);
    }

    static String openedIssue(MainActivity main) {
        // Consumes the next started activity, so each call checks one start. That start must
        // target PagesActivity and carry the issue id in the ISSUE extra.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(PagesActivity.class.getName(), opened.getComponent().getClassName());
        return opened.getStringExtra("ISSUE");
    }

    static void clickDrawer(MainActivity main, int item) {
        // The drawer is the first ListView found in the window. In these tests item 1 opens the
        // library and item 2 opens settings.
        ListView drawer = find(main.getWindow().getDecorView(), ListView.class);
        drawer.performItemClick(null, item, item);
        // Idling 100 ms lets the work that follows the click run before the caller checks the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int top(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Index 1 of the location array is the view's y on screen.
        return location[1];
    }

    static int pixel(ImageView view) {
        // Returns the ARGB colour at (1, 1). A drawable that is not a BitmapDrawable makes this
        // cast throw ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
    }
}
