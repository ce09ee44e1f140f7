/*
 * Holds one magazine issue as DBHelper reads and writes it, with its pages and a Context used for
 * cover files. The downloaded flag is kept as the string DOWNLOADED or NOT_DOWNLOADED so it passes
 * to and from the database unchanged, while isDownloaded and setIsDownloaded give a boolean view
 * of it. setContext must come before hasThumb, getThumbBitmap or updateImageView, which read files
 * through it. updateImageView may start a FetchThumb task, which downloads the cover, saves it
 * through Page, records the new path with DBHelper.updateIssue and then shows it.
 */
package com.taltevia.sportmagazine.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A magazine issue with its pages and cover. The downloaded state is kept as a string, the way
 * DBHelper stores it: only DOWNLOADED means the pages are saved on the device.
 */
public class Issue {

    /**
     * isDownloaded compares with equals, so any other stored string, null included, counts as not
     * downloaded.
     */
    public static final String DOWNLOADED = "true";
    public static final String NOT_DOWNLOADED = "false";

    private String id;
    private String name;
    private String content;
    private String dateString;
    private String price;
    private String thumbUrl;
    private String thumbPath;
    private String picsString;
    /**
     * Starts as not downloaded, so a new Issue reads false before any setter runs.
     */
    private String isDownloaded = NOT_DOWNLOADED;
    private ArrayList<Page> pages;
    private Context context;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getDateString() {
        return dateString;
    }

    public void setDateString(String dateString) {
        this.dateString = dateString;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getPicsString() {
        return picsString;
    }

    public void setPicsString(String picsString) {
        this.picsString = picsString;
    }

    public ArrayList<Page> getPages() {
        return pages;
    }

    public void setPages(ArrayList<Page> pages) {
        this.pages = pages;
    }

    public boolean hasPages() {
        // False both for a null list and for an empty one, so callers need no separate null check.
        return pages != null && !pages.isEmpty();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public boolean isDownloaded() {
        return DOWNLOADED.equals(isDownloaded);
    }

    public void setIsDownloaded(boolean downloaded) {
        isDownloaded = downloaded ? DOWNLOADED : NOT_DOWNLOADED;
    }

    public String getIsDownloadedString() {
        return isDownloaded;
    }

    public void setIsDownloadedString(String downloaded) {
        // The raw string is taken unchecked; any value but DOWNLOADED reads as not downloaded.
        isDownloaded = downloaded;
    }

    /**
     * True when the cover named by thumbPath is stored in the app's files.
     */
    public boolean hasThumb() {
        // A null thumbPath short-circuits before context is used.
        return thumbPath != null && context.getFileStreamPath(thumbPath).exists();
    }

    public Bitmap getThumbBitmap() {
        return Page.getImageFromInternal(context, thumbPath);
    }

    /**
     * Shows the stored cover. Without one it shows the default image and, when the issue has a
     * cover address, fetches the cover in the background, stores it and then shows it.
     */
    public void updateImageView(ImageView imageView) {
        // Whatever getThumbBitmap yields is shown first, so a recycled view drops its previous
        // image at once while any fetch runs.
        imageView.setImageBitmap(getThumbBitmap());
        // No fetch starts when a cover is already stored or when thumbUrl is null or empty.
        if (!hasThumb() && thumbUrl != null && !thumbUrl.isEmpty()) {
            new FetchThumb(imageView).execute();
        }
    }

    private class FetchThumb extends AsyncTask<Void, Void, Bitmap> {

        private final ImageView imageView;

        private FetchThumb(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            // Runs off the main thread; its result goes unchanged to onPostExecute on the main
            // thread.
            return ServiceCalls.getBitmapFromURL(thumbUrl);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The timestamp makes each cover file name new, in the form
            // THUMB_<id>_yyyyMMdd_HHmmss, so a later fetch does not write over an earlier file.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String path = Page.saveImageToInternal(context, bitmap, "Pages", "THUMB_" + id + "_" + timeStamp);
            // A null path means nothing was saved, so the issue record and the view stay as they
            // were.
            if (path != null) {
                thumbPath = path;
                // The new thumbPath is saved through a fresh DBHelper, closed right after, so it
                // survives the next load from the database.
                DBHelper db = new DBHelper(context);
                db.updateIssue(Issue.this);
                db.close();
                // The fetched bitmap is shown directly rather than read back from the saved file.
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
