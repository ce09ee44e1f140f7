/*
 * Exercises the app's push path under Robolectric. At start the app registers the device with the
 * local magazine server. After that, "pushy.me" broadcasts carry a JSON "message" that adds,
 * updates or deletes issues. Each test launches MainActivity, sends broadcasts through push(),
 * then waits on a condition and drains before it checks the database, the posted notifications and
 * the visible issue grid. The static helpers push, issueJson, quote and notifications are also
 * used by ScreensTest, which sends a push after changing a setting.
 */
package com.taltevia.sportmagazine.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;

import com.taltevia.sportmagazine.app.Fragment.IssueListFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PushTest extends AppTestBase {

    @Test
    public void startRegistersOnceWithTheBackend() throws Exception {
        launchMain();
        // Registration state is read from the preferences file named after the package. The
        // server's device list must equal the stored id as a one-element list.
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("pushy_registered", false));
        assertEquals(Arrays.asList(prefs.getString("pushy_me_id", null)), server.getDevices());

        // Clearing the recorded dialog lets the second start prove that no dialog opens once
        // registration is flagged. The device count of 1 proves that no second registration
        // reached the server.
        ShadowDialog.reset();
        launchMain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, server.getDevices().size());
    }

    @Test
    public void failedRegistrationIsTriedAgainAtTheNextStart() throws Exception {
        // With the server stopped, the first start's registration cannot succeed, so the flag must
        // stay false. The start after serverUp must then register, giving exactly one device.
        server.stop();
        launch(MainActivity.class, null);
        drain();
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        assertFalse(prefs.getBoolean("pushy_registered", false));

        serverUp();
        launchMain();
        assertTrue(prefs.getBoolean("pushy_registered", false));
        assertEquals(1, server.getDevices().size());
    }

    @Test
    public void newIssueIsStoredNotifiedDownloadedAndListed() throws Exception {
        MainActivity main = launchMain();
        // Settings live in the default preferences file, not in the file named after the package
        // that holds the registration flag. Autodownload is switched on so that the pushed issue
        // is fetched with its pages.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("autodownload_new_issue", true).commit();
        // The issue JSON is quoted, so the "issue" value is a JSON string rather than a nested
        // object. An empty title makes issueJson use "New issue 201".
        push(context, "{\"issue\":" + quote(issueJson("201", "")) + "}");
        // The test waits until the row exists and is marked downloaded. Each check opens a fresh
        // DBHelper.
        waitFor(() -> new DBHelper(context).issueExists("201") && new DBHelper(context).getIssue("201").isDownloaded());
        drain();

        Issue stored = new DBHelper(context).getIssue("201");
        assertTrue(stored.hasThumb());
        // Index 1 is the second of the two pages from issueJson, and its image must have been
        // saved.
        assertNotNull(stored.getPages().get(1).getImagePath());
        List<Notification> posted = notifications(context);
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("New issue 201", shadowOf(notification).getContentTitle().toString());
        assertEquals("Read the new issue", shadowOf(notification).getContentText().toString());
        assertNotNull(notification.getLargeIcon());
        // Sound and vibration are expected under the default settings. ScreensTest turns the first
        // setting off and expects both to be null.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        assertNotNull(notification.vibrate);
        assertEquals("New issue 201", ScreensTest.text(ScreensTest.cell(main, 0), R.id.tvTitle));
        // the broadcast was held open until the message was handled
        ShadowBroadcastReceiver receiver = shadowOf(shadowOf((Application) context).getReceiversForIntent(new Intent("pushy.me")).get(0));
        // wentAsync shows that goAsync was called, and the pending result's future completes when
        // finish is called, so the two checks together show the broadcast stayed open and was then
        // closed.
        assertTrue(receiver.wentAsync());
        assertTrue(shadowOf(receiver.getOriginalPendingResult()).getFuture().isDone());

        // a launcher start opens nothing else; the tapped notification opens its issue
        assertNull(shadowOf(main).getNextStartedActivity());
        // The notification's PendingIntent holds an intent, which is relaunched as a fresh
        // MainActivity. That activity must open PagesActivity with ISSUE "201".
        MainActivity tapped = launch(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("201", ScreensTest.openedIssue(tapped));
    }

    @Test
    public void updateOfAKnownIssueDownloadsAgainOnlyWhatWasDownloaded() throws Exception {
        launchMain();
        DBHelper db = new DBHelper(context);
        // Only 102 is marked downloaded. After the pushes, 102 must be fetched again with page
        // images, and 103 must stay not downloaded.
        Issue read = db.getIssue("102");
        read.setIsDownloaded(true);
        db.updateIssue(read);
        // The test counts refreshes from here and waits for at least three more. It takes that as
        // its sign that both pushes and the second download of 102 are done.
        int before = refreshes.get();
        push(context, "{\"issue\":" + quote(issueJson("102", "Autumn Football, revised")) + "}");
        push(context, "{\"issue\":" + quote(issueJson("103", "Summer Athletics, revised")) + "}");
        waitFor(() -> refreshes.get() >= before + 3);
        drain();

        Issue again = db.getIssue("102");
        assertEquals("Autumn Football, revised", again.getName());
        assertTrue(again.isDownloaded());
        assertNotNull(again.getPages().get(0).getImagePath());
        assertEquals("Summer Athletics, revised", db.getIssue("103").getName());
        assertFalse(db.getIssue("103").isDownloaded());
        // Updates of known issues post no notification.
        assertTrue(notifications(context).isEmpty());
    }

    @Test
    public void deleteRemovesTheIssueAndItsCoverFromStoreAndList() throws Exception {
        MainActivity main = launchMain();
        DBHelper db = new DBHelper(context);
        // The cover path is the stored thumb path resolved in the app's private files directory.
        // The file must exist before the delete and be gone after it.
        File cover = context.getFileStreamPath(db.getIssue("102").getThumbPath());
        assertTrue(cover.exists());
        int before = refreshes.get();
        push(context, "{\"delete\":\"102\"}");
        waitFor(() -> refreshes.get() > before);
        drain();

        assertFalse(db.issueExists("102"));
        assertFalse(cover.exists());
        // With 102 gone, "Summer Athletics" becomes the first cell after the header, and the list
        // fragment stays shown.
        assertEquals("Summer Athletics", ScreensTest.text(ScreensTest.cell(main, 0), R.id.tvTitle));
        assertTrue(ScreensTest.shown(main) instanceof IssueListFragment);
    }

    @Test
    public void messagesWithoutJsonOrKnownKeysChangeNothing() throws Exception {
        launchMain();
        int before = refreshes.get();
        // Three messages must be ignored: a payload that is not JSON, a JSON object with neither
        // "issue" nor "delete", and a broadcast with no "message" extra.
        push(context, "not json");
        push(context, "{\"title\":\"no keys\"}");
        context.sendBroadcast(new Intent("pushy.me").setPackage(context.getPackageName()).putExtra("other", "x"));
        // An unknown id to delete is the last message: its refresh tells the three above are done.
        push(context, "{\"delete\":\"999\"}");
        waitFor(() -> refreshes.get() > before);
        drain();

        // Exactly one refresh, from the delete of the unknown id, shows that the ignored messages
        // caused none. The store keeps its four issues.
        assertEquals(before + 1, refreshes.get());
        assertEquals(4, new DBHelper(context).getIssues().size());
        assertTrue(notifications(context).isEmpty());
    }

    /** Sends a message as the push service does, with its payload in the "message" extra. */
    static void push(Context context, String message) {
        // setPackage limits delivery to receivers in this app's package.
        context.sendBroadcast(new Intent("pushy.me").setPackage(context.getPackageName()).putExtra("message", message));
    }

    /**
     * Builds an issue in the server's JSON shape with two pages, whose ids are the issue id
     * followed by 1 and 2 (for "201": "2011" and "2012"). Every issue built here names the same
     * cover and page image files.
     */
    static String issueJson(String id, String title) throws Exception {
        String host = "http://www.magazine-host.example/images/";
        return new JSONObject()
                .put("id", id).put("title", title.isEmpty() ? "New issue " + id : title).put("content", "")
                .put("date", "2026-11-15 08:00:00").put("price", "Free").put("thumbUrl", host + "103-cover.png")
                .put("pages", new org.json.JSONArray()
                        .put(new JSONObject().put("id", id + "1").put("imageUrl", host + "103-1.png"))
                        .put(new JSONObject().put("id", id + "2").put("imageUrl", host + "103-2.png")))
                .toString();
    }

    /**
     * Turns JSON into a JSON string literal with its quotes escaped, so it can be embedded as the
     * value of "issue". For example, {"id":"1"} becomes "{\"id\":\"1\"}".
     */
    static String quote(String json) {
        return JSONObject.quote(json);
    }

    /**
     * Returns every notification posted so far, as recorded by Robolectric's shadow of
     * NotificationManager.
     */
    static List<Notification> notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
