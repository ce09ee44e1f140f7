package com.taltevia.sportmagazine.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.taltevia.sportmagazine.app.Fragment.CheckConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Downloads every page image of one issue in the background, saves each to internal storage and
 * updates its database row, then broadcasts "refresh". The issue and the dialog flags live on this
 * object and are shared with the inner task.
 */
public class DownloadManager {
	
	NotificationManager mNotifyManager = null;
	private NotificationCompat.Builder mBuilder;
	private static final int id = 1;

    private Issue issue;
	private Context activity;
	private DBHelper db;
	private boolean proceedDownload = false;
	private boolean downloading = false;
	private boolean showProgressDialog = true;
	private ProgressDialog pDialog;
	private ProgressDialog mLoading;
	
	// Progress Dialog
	private static final int progress_bar_type = 0;
	
	public DownloadManager(Context activity) {
		this.activity = activity;
		this.db = new DBHelper(activity);
	}

	/**
	 * Always returns true, even when there are no pages and no task starts. The outcome is
	 * reported only through toasts, dialogs and the broadcast.
	 */
	public boolean downloadIssue(Issue i, Boolean showProgressDialog){
        this.issue = i;
        this.showProgressDialog = showProgressDialog;
		if (issue.hasPages()) {
			DownloadPages task = new DownloadPages(activity, issue);
			task.execute();
		}else{
			Toast.makeText(activity, "No pages to download", Toast.LENGTH_SHORT).show();
		}
		
		return true;
	}
	
	// Show Dialog
	protected Dialog showProgressDialog(int id) {
		switch (id) {
		case progress_bar_type: // we set this to 0
			pDialog = new ProgressDialog(activity);
			pDialog.setMessage("Downloading files...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);
			pDialog.show();
			return pDialog;
		default:
			return null;
		}
	}
	
	public void showDownloadPrepareDialog(){
		mLoading = new ProgressDialog(activity);
		mLoading.setMessage(activity.getString(R.string.downloading));
		mLoading.setCancelable(true);
		mLoading.show();
	}
	
	public void dismissDownloadPrepareDialog(){
        if(mLoading != null){
            mLoading.dismiss();
        }
	}
	
	/**
	 * Only id 0 is handled; dismissing is skipped if that dialog was never created.
	 */
	protected void dismissProgressDialog(int id) {
		switch (id) {
		case progress_bar_type: // we set this to 0
			if(pDialog != null){
                pDialog.dismiss();
            }
			break;
		default:
			break;
		}
	}

	// Only prepares the notification builder; nothing is posted
	private void showNotification(int id){
		mNotifyManager =
		        (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mBuilder = new NotificationCompat.Builder(activity);
		mBuilder
		.setContentTitle("Downloading issue")
	    .setContentText("Download in progress")
	    .setSmallIcon(R.drawable.ic_launcher);
	}
	
	
	private class DownloadPages extends AsyncTask<String, Integer, List<Bitmap>> {

		private Context context;
		private Issue issue;
		List<Bitmap> rowItems; 
		int noOfURLs;

		public DownloadPages(Context context, Issue issue) {
			this.context = context;
			this.issue = issue;
		}
		
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // doInBackground checks proceedDownload, which is set only here. Without a network the
            // task returns null, and onPostExecute shows the failure toast.
            if (CheckConnection.isNetworkConnected(activity)== true){
            	if(showProgressDialog){
            		showDownloadPrepareDialog();
            	}else{
            		Toast.makeText(activity, "Downloading new issue", Toast.LENGTH_LONG).show();
            	}

                proceedDownload = true;
            }else{
            	Toast.makeText(activity, "You need internet connection to download", Toast.LENGTH_LONG).show();
            }
        }

		@Override
		protected List<Bitmap> doInBackground(String... params) {
			Bitmap bitmap = null;
			List<Bitmap> result = null;
			if(proceedDownload){
				noOfURLs = issue.getPages().size();

                rowItems = new ArrayList<Bitmap>();
				// This second connectivity check runs on the worker thread, after the UI-thread
				// check above.
				if (CheckConnection.isInternetAvailable()){
					for(Page page : issue.getPages()){
						Log.v("Image URL", page.getImageUrl());
						bitmap = downloadImage(page.getImageUrl());
						if(bitmap != null){
							Log.v("Downloaded image", bitmap.toString());
							String imagePath = Page.saveImageToInternal(activity, bitmap, "Pages", getTimeStamp(issue, page));
							Log.v("Download Image Path", imagePath);
							page.setImagePath(imagePath);
							db.updatePage(page);
						}else{
							Log.v("Downloaded image", "empty");
						}
						// Failed pages add null, so the list always ends up with one entry per
						// page once the loop completes.
						rowItems.add(bitmap);
					}
					
					result = rowItems;
				}else{
					  // A Toast shows only from a thread whose Looper runs, so it is posted to the
					  // main thread.
					  new Handler(Looper.getMainLooper()).post(new Runnable() {
						  public void run() {
							  Toast.makeText(activity, "You need internet connection to download", Toast.LENGTH_LONG).show();
						  }
					  });
				}
			}
			return result;
		}

		private String getTimeStamp(Issue issue, Page page) {
			// The name has the form IMG_<issue id>_<page id>_<yyyyMMdd_HHmmss>, so page 3 of issue 7
			// gives "IMG_7_3_" followed by the 15-character stamp, and pages saved within the same
			// second keep their own files.
			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			String imageFileName = "IMG_" + issue.getID() + "_" + page.getId() + "_" + timeStamp;
			return imageFileName;
		}

		/**
		 * Returns -1 when the server sends no length and 0 when the URL or connection fails.
		 */
		private int getImageSize(String imageUrl) {
			int fileLength = 0;
			try {
				Log.v("Calculating size of ", imageUrl);
				URL url = new URL(imageUrl);
				URLConnection conection = url.openConnection();

				// this will be useful so that you can show a tipical 0%
				// to 100% progress bar
				fileLength = conection.getContentLength();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return fileLength;
		}

		private Bitmap downloadImage(String urlString) {
			int count;
			Bitmap bitmap = null;
			InputStream input = null;
			BufferedOutputStream output = null;
			try {
				Log.v("Downloading from", urlString);
				URL url = new URL(urlString);
				URLConnection conection = url.openConnection();
				// getting file length
				int lenghtOfFile = conection.getContentLength();

				// input stream to read file - with 8k buffer
				input = new BufferedInputStream(conection.getInputStream(), 8192);

				// Output stream to collect the file in memory
				ByteArrayOutputStream dos = new ByteArrayOutputStream();
				output = new BufferedOutputStream(dos); 

				// The whole image is buffered in memory in 1 KB reads before it is decoded.
				byte data[] = new byte[1024];

				long total = 0;

				while ((count = input.read(data)) != -1) {
					total += count;
					
					// publishing the progress....
					if(showProgressDialog){
						// After this onProgressUpdate will be called, with the number of the page
						// being downloaded
						publishProgress((int) ((total * 100) / lenghtOfFile), rowItems.size() + 1);
					}

					// writing data to the buffer
					output.write(data, 0, count);
				}

				// flushing output
				output.flush();

				// decode the downloaded bytes into a bitmap
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				// A sample size of 1 decodes at full resolution.
				bmOptions.inSampleSize = 1;
				byte[] mybytearray = dos.toByteArray(); 
				// decodeByteArray returns null when the bytes are not a decodable image, and the
				// caller counts that page as empty.
				bitmap = BitmapFactory.decodeByteArray(mybytearray, 0, mybytearray.length,
						bmOptions); 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				if(input != null && output != null){
					try {
						input.close();
						output.close();
					} catch (IOException e) {
						e.printStackTrace(); 
					}
				}
			}
			return bitmap;
		}
		
		@Override
		protected void onPostExecute(List<Bitmap> result) {
			if(result != null){
				
				// The loop adds null for a page that failed, and such an issue is not downloaded.
				if(result.size() == issue.getPages().size() && !result.contains(null)){
					issue.setIsDownloaded(true);
					db.updateIssue(issue);
				}
				
				if(showProgressDialog){
					// The prepare dialog is still up when no page published any progress.
					dismissDownloadPrepareDialog();
					dismissProgressDialog(progress_bar_type);
				}

				// Listeners for the local "refresh" action reload their issue lists.
				Intent intent = new Intent("refresh");
				intent.putExtra("MESSAGE", "REFRESH");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

                db.close();
			}else{
				Log.v("Downloading", "failed");
				if(showProgressDialog){
					dismissDownloadPrepareDialog();
					dismissProgressDialog(progress_bar_type);
				}
				Toast.makeText(activity, "Downloading failed, no internet", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
	    protected void onProgressUpdate(Integer ... progress) {
			// Only the first update per DownloadManager swaps the indeterminate prepare dialog for
			// the percentage dialog, because the downloading flag lives on the outer object.
			if(!downloading){
				if(showProgressDialog){
					dismissDownloadPrepareDialog();
					showProgressDialog(progress_bar_type);
				}
				downloading = true;
			}

			// pDialog is non-null here: publishProgress is only called when showProgressDialog is
			// set, and that same flag creates the dialog above.
			pDialog.setProgress(progress[0]);
			if(rowItems != null){
				// The page count is taken when the progress is published, from the pages already
				// added, so after 2 of 5 pages it shows "Downloading 3/5".
				pDialog.setMessage("Downloading " + progress[1] + "/" + noOfURLs);
			}
	    }
		
	}
}
