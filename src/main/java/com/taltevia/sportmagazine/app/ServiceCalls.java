/*
 * Fetches the issue catalogue from the magazine server and turns its JSON into Issue and Page
 * objects. getItems sets "loading_db" in the "AppPrefsFile" preferences and then runs the GetItems
 * task. Its doInBackground checks the connection, requests the JSON and converts the "issues"
 * array through formatIssues and formatIssue. Its onPostExecute, on the UI thread, passes the list
 * to DBHelper.updateIssues, sets "app_loaded", clears "loading_db" and sends a local "refresh"
 * broadcast; if no list was built, it shows a failure dialog instead. formatIssue also pulls in
 * the pages through formatPages and, when asked, downloads the cover through getBitmapFromURL and
 * saves it to private storage.
 */
package com.taltevia.sportmagazine.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.taltevia.sportmagazine.app.Fragment.CheckConnection;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceCalls {
	
	/**
	 * Supplies the context for preferences, the database, dialogs and the toast on the UI thread;
	 * GetItems reaches it through its enclosing instance.
	 */
	private Activity activity;
 
	public ServiceCalls(Activity activity){
		this.activity = activity;
	}
	
	public void getItems(){
  
		// Saving state of main activity
		SharedPreferences settings = activity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		
		// We are loading the database contents
		editor.putBoolean("loading_db", true);
		// commit writes synchronously, so the flag is stored before the background task starts.
		editor.commit();
		
		Log.v("Service Calls", "Getting initial content");
		new GetItems().execute();
    	
    }
	
	/**
	 * "id" is required: if it is missing, getString throws, the exception is caught and an Issue
	 * with none of its setters called is returned. For every other key, isNull is true both for a
	 * missing key and for JSON null, so either case becomes "".
	 */
	public static Issue formatIssue(Context activity, JSONObject issueObj, Boolean download) {
		Issue issue = new Issue();
		
		try {
			String id = issueObj.getString("id");
			String name = (issueObj.isNull("title")) ? "" : issueObj.getString("title");
			String content = (issueObj.isNull("content")) ? "" : issueObj.getString("content");
			String date_string = (issueObj.isNull("date")) ? "" : issueObj.getString("date");
			String pics = (issueObj.isNull("pics_array")) ? "" : issueObj.getString("pics_array");
			String price = (issueObj.isNull("price")) ? "" : issueObj.getString("price");
			String thumb = (issueObj.isNull("thumbUrl")) ? "" : issueObj.getString("thumbUrl");
			
			// Using the root url from the link sent
			// Testing
			thumb = thumb.replace("localhost", DBHelper.CURRENT_IP_ADDRESS); // Change ip acordingly or else url wont work
			thumb = thumb.replace("127.0.0.1", DBHelper.CURRENT_IP_ADDRESS);
			
			issue.setContext(activity);
			issue.setID(id);
			
			Log.v("Issue ID", id); issue.setName(name);
			issue.setContent(content);
			issue.setPicsString(pics);
	
			
			// Formatting date_gmt to human readable string
	        String dateString = null;
	        // An empty string or the literal "false" leaves dateString null. Otherwise "yyyy-MM-dd
	        // HH:mm:ss" is reformatted with the seconds dropped; a string that fails to parse also
	        // leaves it null.
	        if (!date_string.isEmpty() && (!TextUtils.equals(date_string, "false"))) {
	        	
	        	// Input format date
	        	DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
	    	    
	    	    // The desired date format
	    	    DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
	    	    
	    	    Date date = null;	
				try {
					date = inputFormat.parse(date_string);
				} catch (ParseException e) {
					e.printStackTrace();
				}
	    	    
	    	    
	    	    if(date != null)
	    	    	dateString = outputFormat.format(date);
	        }
	        
			issue.setDateString(dateString);
			
			issue.setPrice(price);
			issue.setThumbUrl(thumb);
			
			// Fetching and storing the image cover in the files folder
			if(download && thumb != null){
				String imageFileName = "";	            
	            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	            // Example: id "12" gives "IMG_12_" plus the current yyyyMMdd_HHmmss stamp, and
	            // ".png" is added on save. The timestamp gives each download a new file name.
	            imageFileName = "IMG_" + id + "_" + timeStamp;
	            Bitmap bitmap = getBitmapFromURL(thumb);
	            String path = saveImageToInternal(activity, bitmap, "Pages", imageFileName);
	            
	            issue.setThumbPath(path);
			}
           
			
			// Loading pages
			if (issueObj.has("pages")) {
				Log.v("Loading Pages", "Loading");
                // Pages are loaded only when the key is present; an issue without "pages" keeps
                // whatever the Issue defaults to.
                ArrayList<Page> pages = formatPages(activity, issueObj.getJSONArray("pages"), id);
                issue.setPages(pages);
			}
	        			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return issue;
	}
	
	/**
	 * openFileOutput writes to the app's private files directory, so the value returned is a bare
	 * file name such as "IMG_12_….png" and not a full path. A null bitmap returns null without
	 * writing anything.
	 */
	private static String saveImageToInternal(Context context, Bitmap bmp, String folderName, String imageFileName){
		if(bmp == null)
			return null;
		
        try {
            FileOutputStream fos = context.openFileOutput(imageFileName + ".png", Context.MODE_PRIVATE);
            // PNG is lossless, so the quality value of 100 is ignored by compress.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        
            fos.close();
            
        }catch (Exception e) {
            e.printStackTrace();
        }        
		
		return imageFileName + ".png";
	}
	
	// Downloading and saving image
	public static Bitmap getBitmapFromURL(String strURL) {
		
		// Testing
	 	 strURL = strURL.replace("localhost", DBHelper.CURRENT_IP_ADDRESS);
		 // This is the same host rewrite formatIssue applies, so a URL that was already rewritten
		 // passes through unchanged.
		 strURL = strURL.replace("127.0.0.1", DBHelper.CURRENT_IP_ADDRESS);
		
	    try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream input = connection.getInputStream();

			// decodeStream returns null when the data is not a decodable image. Together with the
			// IOException path, this means callers must handle a null bitmap.
			Bitmap myBitmap = BitmapFactory.decodeStream(input);
			input.close();
			connection.disconnect();
			return myBitmap;
		} catch (IOException e) {
			e.printStackTrace();
		}
	    
	    
	    
	    return null;
	}
	
	/**
	 * Passes false, so no cover images are downloaded while the catalogue is fetched. A
	 * JSONException at element i stops the loop, and the issues built from elements 0 to i − 1 are
	 * returned.
	 */
	public ArrayList<Issue> formatIssues(JSONArray issuesArray){
		Issue issue;
		ArrayList<Issue> issues = new ArrayList<Issue>();
		
		
		
		try {
			for(int i = 0; i < issuesArray.length(); i++){
				JSONObject obj = issuesArray.getJSONObject(i);
				
				issue = formatIssue(activity, obj, false);
	            // adding issue to issue list
	            issues.add(issue);
	            
	            Log.v("Issue", "ID: " + issue.getID());
	        }
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return issues;
	}
	
	public static ArrayList<Page> formatPages(Context activity, JSONArray array, String issueID) {
		Page page;
		ArrayList<Page> pages = new ArrayList<Page>();
		
		// A null issue ID returns null rather than an empty list, and that null is what
		// formatIssue then passes to setPages.
		if(issueID == null){
			Log.v("Pages", "Issue ID Empty");
			return null;
		}
		
		try {
			for (int i = 0; i < array.length(); i++) {
				// Each element is parsed again from its string form. An element that is not a JSON
				// object throws, which ends the loop, and the pages collected so far are returned.
				JSONObject obj = new JSONObject(array.get(i).toString());
	            
				Log.v("Loading page", array.get(i).toString());
				page = new Page();
				page.setContext(activity);
				
				if(obj.has("id"))
					page.setId(obj.getString("id"));
				
				page.setIssueId(issueID);
				
				// Keys that are absent leave the matching Page field unset; widths and heights are
				// stored as strings, just as they come from the JSON.
				if(obj.has("imageUrl")){ // Testing
					String imageUrl = obj.getString("imageUrl").replace("localhost", DBHelper.CURRENT_IP_ADDRESS);
					imageUrl = imageUrl.replace("127.0.0.1", DBHelper.CURRENT_IP_ADDRESS);
					page.setImageUrl(imageUrl);
				}if(obj.has("imageWidth"))
					page.setImageWidth(obj.getString("imageWidth"));
				if(obj.has("imageHeight"))
					page.setImageHeight(obj.getString("imageHeight"));
				if(obj.has("thumbUrl")){
					String thumbUrl = obj.getString("thumbUrl").replace("localhost", DBHelper.CURRENT_IP_ADDRESS);
					thumbUrl = thumbUrl.replace("127.0.0.1", DBHelper.CURRENT_IP_ADDRESS);
					page.setThumbUrl(thumbUrl);
				}
				if(obj.has("thumbWidth"))
					page.setThumbWidth(obj.getString("thumbWidth"));
				if(obj.has("thumbHeight"))
					page.setThumbHeight(obj.getString("thumbHeight"));
				
				Log.v("Page ID", page.getId());
				
				pages.add(page);
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return pages;
	}
	
	/**
	 * An inner, non-static class, so it can reach activity and formatIssues. The issues field
	 * carries the result from doInBackground to onPostExecute and stays null unless an "issues"
	 * array was read.
	 */
	private class GetItems  extends AsyncTask<Void, Void, Void> {
        // URL to get issues JSON
        public static final String url = "http://www.magazine-host.example/wp-admin/admin-ajax.php?action=loadissues";
        

        String jsonStr;
        ArrayList<Issue> issues = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
        protected Void doInBackground(Void... arg0) {
        	if(CheckConnection.isInternetAvailable()){
        		// Creating service handler class instance
                ServiceHandler sh = new ServiceHandler();
        		
        		// Making a request to URL and getting response
                jsonStr = sh.makeServiceCall(url, 1);

                // jsonStr is null when makeServiceCall returns nothing; the check below then skips
                // parsing, and issues stays null.
                Log.d("Response: ", "> " + jsonStr);
                
                // Root JSON Object
                JSONObject jsonObj = null;
        		
                if (jsonStr != null) {
                    try {
                        jsonObj = new JSONObject(jsonStr);
                        
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                                                            
                    if (jsonObj != null) {
                        
                        // Issues node is JSON Array
                        if (jsonObj.has("issues")) {
                        	try {
                        		JSONArray issuesArray = jsonObj.getJSONArray("issues");
                        		// The list is created only once the "issues" array has been read.
                        		// An empty array therefore yields an empty but non-null list,
                        		// which onPostExecute treats as success and passes to
                        		// updateIssues.
                        		issues = new ArrayList<Issue>();

                        		for(Issue issue :  formatIssues(issuesArray)){
                        			issues.add(issue);
                        		}
                        	} catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }                
        	}else{
        		// A Toast shows only from a thread whose Looper runs, so it goes to the UI thread.
        		activity.runOnUiThread(new Runnable() {
        			public void run() {
        				Toast.makeText(activity, "Failed to establish internet connection", Toast.LENGTH_SHORT).show();
        			}
        		});
        	}

            return null;
        }

        /**
         * The themed AlertDialog.Builder constructor used in the failure branch needs API level
         * 11.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // If empty or nothing fetch internet connection needed to download the application
            if(issues != null){
            	
            	// Storing them to the database
            	DBHelper db = new DBHelper(activity);
            	// Stored before the preference flags change, so once "app_loaded" is true the
            	// database already has the new list.
            	db.updateIssues(issues);
            	            	
            	// Saving state of main activity
        		SharedPreferences settings = activity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        		SharedPreferences.Editor editor = settings.edit();
        		
        		// App loaded = true. If not Will ask for permission to reload the application
        		editor.putBoolean("app_loaded", true);
        		
        		// We have loaded the database contents
        		editor.putBoolean("loading_db", false);
        		editor.commit();
        		
        		// Sending broadcast to main activity to refresh items
        		Intent intent = new Intent("refresh");
        		intent.putExtra("MESSAGE", "REFRESH");
        		// Only receivers registered with LocalBroadcastManager for the "refresh" action
        		// receive this message.
        		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            	
            	db.close();
            	
            }else{
            	Log.v("Initial Download", "Failed");
            	// Reached when there is no connection, the response is null or not valid JSON, the
            	// "issues" key is missing, or reading that array throws.
            	AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
	    	       
		            builder.setTitle("Loading failed");
		            builder.setMessage(R.string.reload_app_no_internet);
		           
		            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialogInterface, int i) {
		                	// Do nothing ....
		                }
		            });
		            
		            AlertDialog dialog = builder.create();
		            dialog.show();
		            
            }        	
        	            
            
        }

        
    }
 

}
