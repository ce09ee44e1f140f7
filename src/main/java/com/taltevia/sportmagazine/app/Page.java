/*
 * Represents one magazine page as a list item: it holds the full-image and thumbnail URLs, their
 * saved file names and sizes, and shows the page in a TouchImageView. Showing a large page uses a
 * cached bitmap, then a saved file, and otherwise shows an asset placeholder and starts
 * FetchImage. FetchImage downloads on a background thread, saves the image as a PNG in the app's
 * private files, sets the page's path field, redraws the view and stores the page through
 * DBHelper. A context, and with it the db helper, must be set through the first constructor or
 * setContext before any loading or storing.
 */
package com.taltevia.sportmagazine.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Page implements Item {

    /**
     * LARGE selects the full-image branch in setImageView and makes a finished download save as
     * IMG_ into imagePath; any other value saves downloads as THUMB_ into thumbPath.
     */
    public static String LARGE = "full";
    public static String SMALL = "small";
    /**
     * Asset path of the placeholder shown while an image is missing or loading; getBitmapFromAsset
     * opens this path on every call.
     */
    public static String DEFAULT_IMAGE = "images/defaults/loading10.gif";
    /**
     * Set by setImageView or getView; a finished download redraws into it only when it is
     * non-null.
     */
    TouchImageView imageView;
    private String id;
    private String thumbUrl;
    private String thumbPath;
    private String imageUrl;
    private String imagePath;
    private String thumbWidth;
    private String thumbHeight;
    private String imageWidth;
    private String imageHeight;
    private String issueId;
    private DBHelper db;
    /**
     * Read when a download finishes, so the latest call to setImageView decides whether the result
     * is stored as the page image or as the thumbnail.
     */
    private String size = SMALL;
    /**
     * Non-null only for pages built from a bundled resource; getView then shows the resource and
     * skips all file and network loading. Such pages have no context or db helper.
     */
    private Integer resourceID;
    private Context context;
    /**
     * imageBitmap caches the decoded full image; once set, setImageView shows it without reading
     * the file again.
     */
    private Bitmap thumbBitmap, imageBitmap;

    public Page() {
        super();
    }

    /**
     * thumbPath is kept only when non-empty, so an empty string leaves it null. The db helper is
     * created here because storeInDB needs it.
     */
    public Page(Context context, String id, String thumbUrl, String thumbPath) {
        this.context = context;
        this.id = id;
        this.thumbUrl = thumbUrl;
        db = new DBHelper(context);
        if (thumbPath != null && !thumbPath.isEmpty()) {

            this.thumbPath = thumbPath;
        }
    }

    public Page(Integer resourceID) {
        this.resourceID = resourceID;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Recreates the db helper along with the context; pages made with the no-argument constructor
     * need this before setImageView, setImagePath or storeInDB.
     */
    public void setContext(Context context) {
        db = new DBHelper(context);
        this.context = context;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Decodes the file at once, so a later setImageView with LARGE shows the cached bitmap. A file
     * that can't be read still yields the placeholder, which is then cached in its place.
     */
    public void setImagePath(String path) {

        imagePath = path;
        if (path != null) {

            Log.v("ImagePath", path);
            this.imageBitmap = Page.getImageFromInternal(context, path);
        }
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
        if ((thumbPath != null && !thumbPath.isEmpty()) || thumbUrl != null) {
        }
    }

    public String getThumbPath() {
        return thumbPath;
    }


    public String getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public String getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getThumbWidth() {
        return thumbWidth;
    }

    public void setThumbWidth(String thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public String getThumbHeight() {
        return thumbHeight;
    }

    public void setThumbHeight(String thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public String getIssueId() {
        return issueId;
    }

    public void setIssueId(String issueId) {
        this.issueId = issueId;
    }

    public void setImageBitmap(Bitmap b) {
        imageBitmap = b;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Only LARGE loads anything, in this order: the cached bitmap, then the saved file at
     * imagePath, then a download from imageUrl with the placeholder shown meanwhile. With SMALL,
     * or with none of the three set, only the view and size are stored.
     */
    public void setImageView(TouchImageView tiv, String size) {
        this.imageView = tiv;
        this.size = size;
        if (TextUtils.equals(size, Page.LARGE)) {
            if (imageBitmap == null) {
                if ((imagePath == null || imagePath.isEmpty())) {
                    if (imageUrl != null) {
                        AssetManager assetManager = context.getAssets();
                        InputStream ims = null;
                        Log.v("Assets", "Image not available");
                        try {
                            ims = assetManager.open(DEFAULT_IMAGE);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The placeholder is shown while the download runs. When it finishes,
                        // onPostExecute sets imagePath and, if the image was saved, calls this
                        // again, which then takes the saved-file branch.
                        tiv.setInputStream(ims);
                        imageView.setImageBitmap(Page.getBitmapFromAsset(context, null));
                        FetchImage img = new FetchImage(imageUrl);
                        img.execute();
                    }
                } else {
                    Log.v("Image Path", imagePath);

                    // The saved file is decoded on every call through this branch, because
                    // imagePath alone does not fill imageBitmap here.
                    tiv.stopRendering();
                    imageView.setImageBitmap(Page.getImageFromInternal(context, imagePath));
                }
            } else {
                tiv.stopRendering();
                imageView.setImageBitmap(imageBitmap);
            }
        }
    }


    public String getImagePath() {
        return imagePath;
    }

    public Bitmap getImageBitmap() {

        return imageBitmap;
    }


    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public View getView(LayoutInflater inflater, View convertView) {
        // A new view is inflated on every call and convertView is not reused. Resource pages show
        // their resource; the others go through setImageView with SMALL, which only remembers the
        // view.
        View view = inflater.inflate(R.layout.imageview, null);
        imageView = (TouchImageView) view.findViewById(R.id.image);
        if (resourceID != null)
            imageView.setImageResource(resourceID);
        else
            setImageView(imageView, SMALL);
        return view;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }


    /**
     * fileName is relative to the app's private files directory, as returned by
     * saveImageToInternal. A null name, a missing file or undecodable data all give the
     * placeholder, so callers get the placeholder rather than null in these cases.
     */
    public static Bitmap getImageFromInternal(Context context, String fileName) {
        Bitmap b = null;
        if (fileName == null) {
            b = Page.getBitmapFromAsset(context, DEFAULT_IMAGE);
        } else {
            try {
                File f = context.getFileStreamPath(fileName);
                FileInputStream fi = new FileInputStream(f);
                b = BitmapFactory.decodeStream(fi);
                fi.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (b == null) b = Page.getBitmapFromAsset(context, DEFAULT_IMAGE);
        }

        return b;
    }

    /**
     * Takes an absolute path, such as the one saveImageToMemory returns, and decodes it as
     * ARGB_8888; a null path gives null, and decodeFile gives null for a file it can't decode.
     */
    public Bitmap getImageFromMemory(String filePath) {
        Bitmap bitmap;
        if (filePath == null) {
            bitmap = null;
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        return bitmap;
    }


    /**
     * strName is not used: the DEFAULT_IMAGE asset is opened on every call. The density set on the
     * decoded bitmap changes how it is scaled when drawn.
     */
    public static Bitmap getBitmapFromAsset(Context context, String strName) {
        AssetManager assetManager = context.getAssets();

        InputStream ims = null;
        Log.v("Assets", "Image not available");
        try {
            ims = assetManager.open(Page.DEFAULT_IMAGE);
        } catch (IOException e) {

            Log.v("Assets", "Default image not available");
        }
        Bitmap b = BitmapFactory.decodeStream(ims);
        b.setDensity(100);
        try {
            ims.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * folderName is not used; the file goes straight into the private files directory as name plus
     * .png, so IMG_5_<timestamp> is saved as IMG_5_<timestamp>.png. The name is returned for any
     * non-null bitmap.
     */
    public static String saveImageToInternal(Context context, Bitmap bmp, String folderName, String name) {
        // Save image to internal storage and return file name

        if (bmp == null) {
            // A null bitmap, as left by a failed download, gives null, which onPostExecute uses to
            // skip redrawing the large image.
            return null;
        } else {
            //Save to internal storage of app installed
            try {
                FileOutputStream out = context.openFileOutput(name + ".png", context.MODE_PRIVATE);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return name + ".png";
        }
    }

    /**
     * Writes under the app's own directory named Sport Magazine, inside a folderName subfolder,
     * and returns the absolute path that getImageFromMemory reads.
     */
    private static String saveImageToMemory(Context context, Bitmap bmp, String folderName, String name) {
       /*Save to a private app directory and return the absolute path*/
        if (bmp == null) {
            return null;
        } else {
            File directory;
            ContextWrapper cw = new ContextWrapper(context.getApplicationContext());
            directory = cw.getDir("Sport Magazine", Context.MODE_PRIVATE);
            File myPath = new File(directory + File.separator + folderName, name + ".png");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(myPath);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return myPath.getAbsolutePath();
        }
    }

    /**
     * Starts a background download of link; the result is handled in FetchImage.onPostExecute, so
     * this returns before any image is saved.
     */
    public void getBitmapFromURL(String link) {
        FetchImage loadImage = new FetchImage(link);
        loadImage.execute();
    }

    /**
     * Writes this page's current fields through the db helper and then closes it; called after
     * every download finishes.
     */
    public void storeInDB() {
        db.updatePage(this);
        db.close();
    }

    /**
     * Downloads one image off the main thread and then, on the main thread, saves it, updates the
     * page's path field, redraws and stores the page. It reads the outer page's fields when it
     * finishes, so changes made while it runs take effect.
     */
    private class FetchImage extends AsyncTask<Void, Void, Void> {

        String imageUrl = null;
        Bitmap bitmap;

        private FetchImage(String url) {
            super();
            this.imageUrl = url.replace("localhost", DBHelper.CURRENT_IP_ADDRESS).replace("127.0.0.1",DBHelper.CURRENT_IP_ADDRESS);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // An IOException leaves bitmap null, and decodeStream also returns null for data it
            // can't decode; onPostExecute handles both through saveImageToInternal returning null.
            try {
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Gives names such as IMG_42_yyyyMMdd_HHmmss for page 42, so downloads finishing in
            // different seconds write separate files.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            if (TextUtils.equals(size, Page.LARGE)) {
                imagePath = Page.saveImageToInternal(context, bitmap, "Pages", "IMG_" + id + "_" + timeStamp);
                // Without a saved image, showing it again would only start the same fetch again.
                if (imageView != null && imagePath != null) setImageView(imageView, Page.LARGE);
            } else {
                // This branch redraws even when the save gave null, but setImageView with SMALL
                // loads nothing.
                thumbPath = Page.saveImageToInternal(context, bitmap, "Pages", "THUMB_" + id + "_" + timeStamp);
                if (imageView != null) setImageView(imageView, Page.SMALL);
            }
            // The page is stored on every completion, including failed downloads, in which case
            // the saved path is null.
            storeInDB();
        }
    }

}
