/*
 * Checks the data layer against the stub server: ServiceCalls fetching and storing issues,
 * DBHelper's issue, page and user storage, and the rules ServiceCalls.formatIssue and formatPages
 * apply to unusual JSON. Each test gets a plain Activity launched through AppTestBase and a
 * DBHelper on it. fetch() starts getItems and waits for the refresh broadcast that ends a fetch,
 * which the base class counts. The expected ids, dates and page addresses are the ones the stub
 * server serves.
 */
package com.taltevia.sportmagazine.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataLayerTest extends AppTestBase {

    private Activity activity;
    private DBHelper db;

    @Before
    public void open() {
        // A bare Activity is enough as the Context and as the host of ServiceCalls' dialog,
        // without any app screen loading issues first.
        activity = launch(Activity.class, null);
        db = new DBHelper(activity);
    }

    private void fetch() throws Exception {
        // The count is read before starting, so the wait needs a new broadcast and not one from an
        // earlier fetch.
        int before = refreshes.get();
        new ServiceCalls(activity).getItems();
        waitFor(() -> refreshes.get() > before);
    }

    @Test
    public void fetchStoresEveryIssueWithPagesAndRunsAgain() throws Exception {
        fetch();
        SharedPreferences prefs = activity.getSharedPreferences("AppPrefsFile", 0);
        // The defaults passed are the opposite of the expected values, so a missing key fails both
        // checks.
        assertFalse(prefs.getBoolean("loading_db", true));
        assertTrue(prefs.getBoolean("app_loaded", false));
        ArrayList<Issue> issues = db.getIssues();
        assertEquals(Arrays.asList("101", "102", "103", "104"), ids(issues));
        assertEquals("2026-12-01 09:30", issues.get(0).getDateString());
        assertEquals(3, issues.get(0).getPages().size());
        assertEquals("http://www.magazine-host.example/images/101-2.png", issues.get(0).getPages().get(1).getImageUrl());
        // The raw column is read to check that the pictures string stored for issue 101 names its
        // cover image.
        Cursor pics = db.getReadableDatabase().rawQuery("SELECT pics_array FROM ISSUE_TABLE WHERE id = ?", new String[]{"101"});
        assertTrue(pics.moveToFirst());
        assertTrue(pics.getString(0).contains("101-cover.png"));
        pics.close();
        // Served with a null title, no content and the date "false".
        Issue untitled = issues.get(3);
        // A null title and missing content come back as empty strings, and the date "false" as no
        // date.
        assertEquals("", untitled.getName());
        assertEquals("", untitled.getContent());
        assertNull(untitled.getDateString());

        // A second fetch must not add copies: the four issues stay four.
        fetch();
        assertEquals(4, db.getIssues().size());
    }

    @Test
    public void failedFetchShowsLoadingFailedAndStaysLoading() throws Exception {
        // With the server stopped, the fetch fails, shows the Loading failed dialog, leaves
        // loading_db set and stores nothing.
        server.stop();
        new ServiceCalls(activity).getItems();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Loading failed", shadowOf(dialog).getTitle().toString());
        assertTrue(activity.getSharedPreferences("AppPrefsFile", 0).getBoolean("loading_db", false));
        assertNull(db.getIssues());
        // A stopped server can't restart, so a new one is started for stopAll to stop.
        serverUp();
    }

    @Test
    public void storeKeepsDownloadedIssuesAndDeletesIssuesWithPagesAndCover() throws Exception {
        fetch();
        Issue read = db.getIssue("102");
        // Marking 102 downloaded and renaming it shows that a refetch leaves a downloaded issue as
        // stored instead of overwriting it.
        read.setIsDownloaded(true);
        read.setName("Kept as read");
        db.updateIssue(read);
        fetch();
        assertEquals("Kept as read", db.getIssue("102").getName());
        assertEquals(Arrays.asList("102"), ids(db.getDownloadedIssues()));

        // 101 is an issue id and 1011 a page id, and an unknown id gives post type 0.
        assertEquals(DBHelper.ISSUE, db.getPostType("101"));
        assertEquals(DBHelper.PAGE, db.getPostType("1011"));
        assertEquals(0, db.getPostType("999"));

        // An empty file recorded as issue 101's cover lets the test see deletePost remove the
        // cover along with the issue and its pages.
        activity.openFileOutput("cover-101.png", 0).close();
        File cover = activity.getFileStreamPath("cover-101.png");
        Issue withCover = db.getIssue("101");
        withCover.setThumbPath("cover-101.png");
        db.updateIssue(withCover);
        db.deletePost("101");
        assertFalse(db.issueExists("101"));
        assertNull(db.getPages("101"));
        assertFalse(cover.exists());

        // a page query's cursor is closed once read
        Cursor pages = db.getReadableDatabase().rawQuery("SELECT * FROM PAGE_TABLE WHERE issueId = ?", new String[]{"103"});
        // getPages(Cursor) reads issue 103's two pages and closes the cursor itself, so callers
        // must not reuse it.
        assertEquals(2, db.getPages(pages).size());
        assertTrue(pages.isClosed());

        // Deleting one page removes only that page: issue 103 stays, with one page left.
        db.deletePost("1031");
        assertEquals(0, db.getPostType("1031"));
        assertEquals(1, db.getPages("103").size());
        assertTrue(db.issueExists("103"));
    }

    @Test
    public void usersLogInAndOut() {
        User user = new User("7", "Ana", "Ruiz", "ana@example.org", null);
        // updateUser alone stores the user without logging in; only loginUser makes userLogged
        // true.
        db.updateUser(user);
        assertFalse(db.userLogged());
        db.loginUser(user);
        assertTrue(db.userLogged());
        db.logoutUser(user);
        assertFalse(db.userLogged());
    }

    @Test
    public void formatRulesForMissingIdsAndDates() throws Exception {
        // JSON without an id gives an Issue with a null id. updateIssue stores nothing for it, and
        // getIssues returns null rather than an empty list.
        Issue noId = ServiceCalls.formatIssue(activity, new JSONObject("{\"title\":\"No id\"}"), false);
        assertNull(noId.getID());
        db.updateIssue(noId);
        assertNull(db.getIssues());
        // Page JSON formatted with a null last argument gives null instead of a list.
        assertNull(ServiceCalls.formatPages(activity, new JSONArray("[{\"id\":\"1\"}]"), null));

        // Dates in the served yyyy-MM-dd HH:mm:ss form lose their seconds, while false or any
        // other form gives a null date.
        assertEquals("2026-01-31 23:59", dated("2026-01-31 23:59:30").getDateString());
        assertNull(dated("false").getDateString());
        assertNull(dated("31/01/2026").getDateString());
    }

    private Issue dated(String date) throws Exception {
        // Builds an issue from JSON that holds only an id and the given date.
        return ServiceCalls.formatIssue(activity, new JSONObject().put("id", "1").put("date", date), false);
    }

    private static List<String> ids(List<Issue> issues) {
        // Keeps list order, so assertions on ids also check the order of the stored issues.
        List<String> ids = new ArrayList<String>();
        for (Issue issue : issues) {
            ids.add(issue.getID());
        }
        return ids;
    }
}
