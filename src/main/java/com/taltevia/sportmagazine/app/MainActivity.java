/*
 * Main screen. It registers the device for push messages once, shows the stored issues, and opens
 * a single issue when launched from a notification. A preferences flag remembers the registration.
 * An AsyncTask sends the token to the backend behind a dialog that cannot be cancelled, and
 * onDestroy dismisses that dialog. refresh shows the issue-list fragment when the database has
 * issues and otherwise asks ServiceCalls to fetch them.
 */
package com.taltevia.sportmagazine.app;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.taltevia.sportmagazine.app.Fragment.CheckConnection;
import com.taltevia.sportmagazine.app.Fragment.IssueListFragment;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;

import java.util.ArrayList;
import java.util.List;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.exceptions.PushyException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class MainActivity extends DrawerActivity {

    /**
     * Opened in onCreate, used by the first refresh, then closed at the end of onCreate.
     */
    DBHelper db;

    SharedPreferences settings;
    /**
     * This editor belongs to the "AppPrefsFile" preferences, because settings is pointed at
     * another file right after it is created.
     */
    SharedPreferences.Editor editor;
    private AccountHeader headerResult = null;
    private Drawer result = null;
    private static final int PROFILE_SETTING = 1;
    /**
     * Stays null when the device is already registered; onDestroy checks for that.
     */
    private RegisterForPushNotifications registration;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        db = new DBHelper(MainActivity.this);
        settings = getSharedPreferences("AppPrefsFile", MODE_PRIVATE);
        editor = settings.edit();

        // From here on, settings names the package-named preferences. Both the registration flag
        // read below and the editor inside the task use this file.
        settings = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        // Enable push notifications
        Pushy.listen(this);

        // Register with Pushy only once
        boolean registeredWithService = settings.getBoolean("pushy_registered", false);
        // The flag is set only after a successful post, so a failed attempt makes every later
        // launch try again.
        if(!registeredWithService) {
            // Async Pushy.me registration
            registration = new RegisterForPushNotifications();
            registration.execute();
        }

        refresh();

        db.close();

        // A tapped new-issue notification starts this screen with the issue's id: open that issue.
        String issueId = getIntent().getStringExtra("ISSUE");
        // Skipped when the screen is recreated with saved state, so a rotation does not open the
        // same issue a second time.
        if (savedInstanceState == null && issueId != null) {
            startActivity(new Intent(this, PagesActivity.class).putExtra("ISSUE", issueId));
        }
    }

    @Override
    protected void onDestroy() {
        // A registration still running keeps its dialog up: it goes with the screen.
        if (registration != null) registration.mLoading.dismiss();
        super.onDestroy();
    }

    @Override
    public void refresh(){
        ArrayList<Issue> dbIssues = db.getIssues();
        // Null and empty are treated alike: the loading view stays up and, with a network,
        // ServiceCalls fetches the issues.
        if(dbIssues != null && !dbIssues.isEmpty()){
            loadingParent.setVisibility(View.GONE);
            showFragment();
        }else{
            loadingParent.setVisibility(View.VISIBLE);
            if(CheckConnection.isNetworkConnected(MainActivity.this)){
                ServiceCalls s = new ServiceCalls(MainActivity.this);
                s.getItems();
            }else{
                Toast.makeText(MainActivity.this, "You need internet to download content", Toast.LENGTH_SHORT).show();
            }

        }
    }

    public void showFragment(){
        IssueListFragment fragment = new IssueListFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
        // Runs the replace at once, so the fragment is attached before this method returns.
        fragmentManager.executePendingTransactions();
    }

    /**
     * Returns the device token, or the registration error's message when registration fails.
     */
    private class RegisterForPushNotifications extends AsyncTask<String, Void, String> {

        /* Loading */
        private ProgressDialog mLoading;

        /**
         * The dialog is shown on the constructing thread and cannot be cancelled until
         * onPostExecute, or the screen's onDestroy, dismisses it.
         */
        public RegisterForPushNotifications() {
            // Shown from the constructor, which onCreate calls on the main thread before execute.
            mLoading = new ProgressDialog(MainActivity.this);
            mLoading.setMessage(getString(R.string.loading));
            mLoading.setCancelable(false);
            mLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences.Editor editor = settings.edit();

            String deviceToken;
            try {
                // Assign a unique token to this device
                deviceToken = Pushy.register(getApplicationContext());

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                try {
                    // Add your data
                    nameValuePairs.add(new BasicNameValuePair("action", "regdevice"));
                    nameValuePairs.add(new BasicNameValuePair("regId", deviceToken));

                    // Create the http post object
                    HttpPost httppost = new HttpPost("http://www.magazine-backend.example/wp-admin/admin-ajax.php");
                    // The body is form-encoded as action=regdevice&regId=<token>.
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    // Execute HTTP Post Request
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpResponse response = httpClient.execute(httppost);
                    // The flags are written only when the post returns a response; an exception
                    // inside this block leaves both unwritten.
                    if (response != null) {
                        HttpEntity httpEntity = response.getEntity();
                        String data = EntityUtils.toString(httpEntity);
                        Log.v(" Online Response ", data);
                        editor.putString("pushy_me_id", deviceToken);
                        editor.putBoolean("pushy_registered", true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            catch (PushyException exc) {
                // Registration failed, output to console
                deviceToken = exc.getMessage();
                // Flag to avoid unwanted unregister requests
                editor.putBoolean("pushy_registered", false);
            }

            // Log it for debugging purposes
            Log.d("Pushy", "Registration result: " + deviceToken);

            // Save changes
            editor.commit();

            // Return
            return deviceToken;
        }

        @Override
        protected void onPostExecute(String result) {
            // Make sure the activity is valid
            if (!isFinishing()) {
                mLoading.dismiss();
                Log.v("Pushy.me response", result);
            }
        }
    }
}
