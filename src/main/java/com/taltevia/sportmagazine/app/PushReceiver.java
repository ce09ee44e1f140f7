/*
 * Handles push broadcasts whose message extra is a JSON payload that can delete an issue, add a
 * new one or update a stored one. onReceive keeps the broadcast alive with goAsync and hands the
 * intent to DBUpdateTask, which parses the payload on a background thread and applies it on the
 * main thread. There it deletes or writes issues through DBHelper, starts downloads through
 * DownloadManager, posts a notification for new issues and sends a local refresh broadcast.
 * setNotification builds that notification from user preferences and a density-scaled thumbnail.
 */
package com.taltevia.sportmagazine.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    /**
     * Keys looked up in the JSON carried by the message extra: delete holds the id of an issue to
     * remove, issue holds the issue itself.
     */
    public static final String ISSUE = "issue";
    public static final String DELETE=  "delete";
    private int nId;
    private String MESSAGE = "message";
    private ArrayList<String> summaries = new ArrayList<String>();
    Context context;
    SharedPreferences sharedPrefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context and preferences are kept in fields because DBUpdateTask uses them after
        // onReceive has returned. The task holds the broadcast open until it is done.
        this.context = context;
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        DBUpdateTask upTask = new DBUpdateTask(intent);
        upTask.execute();
    }

    /**
     * Posts the new-issue notification under id and returns the issue name. The notifications
     * preference only decides sound and vibration: the notification is posted either way, and
     * vibration needs both preferences on. An empty ringtone setting means the default
     * notification sound.
     */
    public String setNotification(Issue issue, int id) {
        boolean notify = sharedPrefs.getBoolean("notifications_new_issue", true);
        boolean vibrate = sharedPrefs.getBoolean("notifications_new_issue_vibrate", true);
        String ringToneName = sharedPrefs.getString("notifications_new_issue_ringtone", "");

        String title = issue.getName();
        String content;
        // Missing or empty content falls back to fixed text.
        if (issue == null || issue.getContent() == null || issue.getContent().isEmpty()) {
            content = "Read the new issue";
        } else {
            content = issue.getContent();
        }
        Log.v("New Issue Content", content);
        Bitmap bitmap = issue.getThumbBitmap();
        float imageFactor = getImageFactor(context.getResources());
        // The thumbnail is scaled by density over 3, so on a 1.5 density screen a 300 by 400
        // thumbnail becomes 150 by 200, while on a 3.0 screen it keeps its size.
        Bitmap rbitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * imageFactor), (int) (bitmap.getHeight() * imageFactor), false);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(rbitmap)
                        .setContentTitle(title)
                        .setContentText(content)
                        .setLights(Color.BLUE, 3000, 3000)
                        .setAutoCancel(true);
        if (notify) {
            Uri alarmSound;
            if (ringToneName.isEmpty())
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            else alarmSound = Uri.parse(ringToneName);
            mBuilder.setSound(alarmSound);
        } else {
            Log.v("Notifications", "disabled");
        }
        // The pattern alternates off and on times in milliseconds, starting with a one second
        // pause.
        if (notify && vibrate) mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        Intent resultIntent = new Intent(context, MainActivity.class);
        // The issue id goes to MainActivity in the ISSUE extra.
        resultIntent.putExtra("ISSUE", issue.getID());
        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(resultIntent);
        // Gets a PendingIntent containing the entire back stack

        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );


        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for MainActivity and
        // overwrites its ISSUE extra, so the notification opens the most recent issue id.
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // id identifies the notification; pass it to NotificationManager.cancel() to cancel it.
        mNotificationManager.notify(id, mBuilder.build());
        return title;
    }

    /**
     * A density of 3.0 gives a factor of 1, so that density is the one at which thumbnails keep
     * their pixel size.
     */
    public static float getImageFactor(Resources r) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        return metrics.density / 3f;
    }

    /**
     * Parses the push message off the main thread, then applies it on the main thread and ends the
     * broadcast; its fields carry results between the two phases.
     */
    private class DBUpdateTask extends AsyncTask<Void, Void, Void> {

        String message;
        Issue issue;
        String delete;
        DBHelper db;
        Bundle extras;
        String complete_msg;
        Intent intent;
        /**
         * Records whether the issue was already stored before this message, so onPostExecute can
         * tell an update from a new issue.
         */
        Boolean update = false;
        // Taken while onReceive runs, and finished once the message is handled, so the process
        // is kept alive for the update, the database write and the notification.
        PendingResult pendingResult = goAsync();

        private DBUpdateTask(Intent intent) {
            super();
            db = new DBHelper(context.getApplicationContext());
            this.intent = intent;
            this.extras = intent.getExtras();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The whole JSON payload arrives as a string in the message extra.
            complete_msg = extras.getString(MESSAGE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.v("Pushy", "Received Something");
            try {
                // Both keys may be present in one message. A parse failure keeps whatever was read
                // before it, and onPostExecute still runs, closes the db and finishes the
                // broadcast.
                JSONObject object = new JSONObject(complete_msg);
                if (object.has(DELETE)) {
                    delete = object.getString(DELETE);
                    Log.v("Delete", delete);
                }
                if (object.has(ISSUE)) {
                    message = object.getString(ISSUE);

                    // The issue value is parsed as a JSON object of its own and turned into an
                    // Issue by ServiceCalls.formatIssue.
                    JSONObject json = new JSONObject(message);
                    issue = ServiceCalls.formatIssue(context, json, true);
                    // Checked here, before onPostExecute writes the issue, otherwise every issue
                    // would look like an update.
                    update = db.issueExists(issue.getID());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            Log.i("GCM", "Received : " + complete_msg);
            Log.i("GCM", "Received : " + message);
            DownloadManager downloadManager = new DownloadManager(context);

            // A deletion is applied first and sends a local refresh broadcast of its own.
            if (delete != null) {
                db.deleteIssue(delete);
                Log.v("Post", "Deleted");
                Intent intent = new Intent("refresh");
                intent.putExtra("MESSAGE", "REFRESH");
// Broadcasts the Intent to receivers in this app.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

            }

            if (issue != null) {
                Issue dbIssue = null;
                // The stored copy is read before updateIssue overwrites it, because its downloaded
                // flag decides whether the update is downloaded again.
                if (db.issueExists(issue.getID())) dbIssue = db.getIssue(issue.getID());
                db.updateIssue(issue);
                // Updates post no notification and redownload only an issue that was already
                // downloaded. New issues are notified under id 1, so each replaces the previous
                // new-issue notification, and are downloaded only if autodownload is on and the
                // issue has pages.
                if (update) {
                    update = false;
                   /*Update requested*/
                    if (dbIssue != null && dbIssue.isDownloaded())
                        downloadManager.downloadIssue(issue, false);
                } else {
                    setNotification(issue, 1);
                    if (sharedPrefs.getBoolean("autodownload_new_issue", false) && issue.hasPages())
                        downloadManager.downloadIssue(issue, false);
                }
                Intent intent = new Intent("refresh");
                intent.putExtra("MESSAGE", "REFRESH");
// Broadcasts the Intent to receivers in this app.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);

            } else {
                Log.v("Received issue", "is Null");
            }

            // finish releases the broadcast held open by goAsync, after the db is closed.
            db.close();
            pendingResult.finish();
        }
    }
}
