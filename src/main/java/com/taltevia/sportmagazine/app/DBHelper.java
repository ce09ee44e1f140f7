/*
 * Keeps the magazine's issues, their pages and user records in a local SQLite database, with save,
 * read and delete helpers for each. Every save follows one pattern: fill ContentValues from the
 * model object, ask isInDB whether that primary key is already stored, then update the row or
 * insert a new one. Reads turn cursors into Issue and Page objects, and loading an issue also
 * loads its pages by issueId, so reading issues runs one extra page query per issue row. Deletes
 * remove the stored thumbnail file under the app's files directory before the row. The class also
 * exposes public string constants beyond the table and column names.
 */
package com.taltevia.sportmagazine.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

    private static String DB_NAME = "magazine.db";
    // User table name
    public static final String USER_TABLE_NAME = "NEWUSER";
    /**
     * Every table's key column is named "id", and the upsert methods read the key back from
     * ContentValues with the literal "id", so USER_ID, ISSUE_ID and PAGE_ID must keep that value.
     */
    public static final String USER_ID = "id";
    public static final String USER_FIRST_NAME = "first_name";
    public static final String USER_LAST_NAME = "last_name";
    public static final String USER_EMAIL_ADDRESS = "email_address";
    public static final String USER_PHOTO_PATH = "photo_path";

    public static final String USER_PASSWORD = "password";
    /**
     * Holds the text "true" or "false". Only updateUser(User, Boolean) writes it, and userLogged
     * matches the text "true".
     */
    public static final String USER_LOGGED = "logged";

    // Issue table name
    public static final String ISSUE_TABLE_NAME = "ISSUE_TABLE";
    public static final String ISSUE_ID = "id";
    /**
     * Stored as text. The issue lists are sorted by SQLite's datetime() of this value, so it needs
     * a format SQLite can parse for the ordering to mean anything.
     */
    public static final String ISSUE_DATE = "date";
    public static final String ISSUE_PAGES = "pages";
    public static final String ISSUE_NAME = "title";
    public static final String ISSUE_PRICE = "price";
    public static final String ISSUE_CONTENT = "content";
    public static final String ISSUE_PICS = "pics_array";
    public static final String ISSUE_THUMBPATH = "thumbPath";
    public static final String ISSUE_THUMBURL = "thumbUrl";
    /**
     * Text flag compared with Issue.DOWNLOADED by getDownloadedIssues; updateIssues leaves an
     * issue untouched once its stored copy reports downloaded.
     */
    public static final String ISSUE_DOWNLOADED = "downloaded";

    // Page table name
    public static final String PAGE_TABLE_NAME = "PAGE_TABLE";
    public static final String PAGE_ID = "id";
    /**
     * Links a page to its issue's id. There is no foreign key, so an issue's pages go only when
     * they are deleted explicitly, as deletePost does.
     */
    public static final String PAGE_ISSUE_ID = "issueId";
    public static final String PAGE_THUMB_PATH = "thumbPath";
    public static final String PAGE_THUMB_URL = "thumbUrl";
    /**
     * Widths and heights, like every other column here, are stored as text.
     */
    public static final String PAGE_THUMB_WIDTH = "thumbWidth";
    public static final String PAGE_THUMB_HEIGHT = "thumbHeight";
    public static final String PAGE_IMAGE_PATH = "imagePath";
    public static final String PAGE_IMAGE_URL = "imageUrl";
    public static final String PAGE_IMAGE_WIDTH = "imageWidth";
    public static final String PAGE_IMAGE_HEIGHT = "imageHeight";


    /**
     * Handed to every Issue and Page built from a cursor, and used to resolve thumbnail paths
     * against getFilesDir when deleting.
     */
    private Context context;
    /**
     * Return codes of getPostType; it returns 0 when the id is in neither table.
     */
    public static final int ISSUE = 1;
    public static final int PAGE = 2;

    public static final String SCREEN_DENSITY = "screen_density";
    public static final String LDPI = "ldpi";
    public static final String MDPI = "mdpi";
    public static final String XHDPI = "xhdpi";
    public static final String XXHDPI = "xxhdpi";
    public static final String XXXHDPI = "xxxhdpi";
    public static final String HDPI = "hdpi";
    public static final String APP_LOADED = "app_loaded";
    public static final String LOADING_DB = "loading_db";
    public static final String PREFS_NAME = "AppPrefsFile";
    public static final String NOTIFICATIONS_ENABLED = "notifications";

    private static final String TAG = "Player Post";

    public static final String REFRESH_ACTION = "refresh";
    public static final String MESSAGE = "MESSAGE";
    public static final String REFRESH = "REFRESH";

    // Pushyme
    public static final String PUSHY_ME_ID = "pushy_me_id";
    public static final String PUSHY_REGISTERED = "pushy_registered";

    public static final String CURRENT_IP_ADDRESS = "192.168.1.101";



    // Current Site
    public static final String CURRENT_SITE = "http://www.site.example/";





    public DBHelper(Context pcontext) {
        // Version 1 with no cursor factory. onUpgrade only runs when the number passed here is
        // raised above the stored version, so a schema change needs both.
        super(pcontext, DB_NAME, null, 1);
        this.context = pcontext;
    }

    /**
     * Runs only when the database file does not exist yet. Every column is text, including prices
     * and sizes, and each table uses its id as a text primary key; IF NOT EXISTS makes a repeated
     * run a no-op.
     */
    public void onCreate(SQLiteDatabase db) {
        // Create the issue, page and user tables
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + " " + ISSUE_TABLE_NAME + "  (" +
                        ISSUE_ID + " text primary key, "
                        + ISSUE_NAME + " text, "
                        + ISSUE_CONTENT + " text, "
                        + ISSUE_PICS + " text, "
                        + ISSUE_THUMBURL + " text, "
                        + ISSUE_THUMBPATH + " text, "
                        + ISSUE_PRICE + " text, "
                        + ISSUE_DOWNLOADED + " text, "
                        + ISSUE_DATE + " text " + "); ");
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + " " + PAGE_TABLE_NAME + "  (" +
                        PAGE_ID + " text primary key, "
                        + PAGE_ISSUE_ID + " text, "
                        + PAGE_THUMB_URL + " text, "
                        + PAGE_THUMB_PATH + " text, "
                        + PAGE_THUMB_WIDTH + " text, "
                        + PAGE_THUMB_HEIGHT + " text, "
                        + PAGE_IMAGE_URL + " text, "
                        + PAGE_IMAGE_PATH + " text, "
                        + PAGE_IMAGE_WIDTH + " text, "
                        + PAGE_IMAGE_HEIGHT + " text "
                        + "); ");

        db.execSQL(
                "CREATE TABLE IF NOT EXISTS " + " " + USER_TABLE_NAME + "  (" +
                        USER_ID + " text primary key, "
                        + USER_FIRST_NAME + " text, "
                        + USER_LAST_NAME + " text, "
                        + USER_EMAIL_ADDRESS + " text, "
                        + USER_PHOTO_PATH + " text, "
                        + USER_LOGGED + " text, "
                        + USER_PASSWORD + " text "
                        + "); ");

    }



    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void updateIssue(Issue post) {
        // Opens a writable database and delegates. Page writes inside still open their own
        // writable database through updatePages.
        SQLiteDatabase db = this.getWritableDatabase();
        updateIssue(post, db);
    }

    //============= ISSUE QUERIES ============================================================== //

    public void updateIssue(Issue post, SQLiteDatabase db) {
        // An issue with a null id is skipped with no error: no issue row and no page rows are
        // written.
        if (post.getID() != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(ISSUE_ID, post.getID());
            contentValues.put(ISSUE_NAME, post.getName());
            contentValues.put(ISSUE_CONTENT, post.getContent());
            contentValues.put(ISSUE_PICS, post.getPicsString());
            contentValues.put(ISSUE_PRICE, post.getPrice());
            contentValues.put(ISSUE_DATE, post.getDateString());
            contentValues.put(ISSUE_DOWNLOADED, post.getIsDownloadedString());
            contentValues.put(ISSUE_THUMBURL, post.getThumbUrl());
            contentValues.put(ISSUE_THUMBPATH, post.getThumbPath());

            // Pages are saved before the issue row, through updatePages, which fetches its own
            // writable database rather than using db.
            if (post.hasPages()) {
                updatePages(post.getPages());
            }

            // Existence is checked by a separate query, then the row is updated by id or inserted.
            // Example: saving an issue with id "42" twice gives one insert and then one update of
            // the same row.
            if (isInDB(ISSUE_TABLE_NAME, ISSUE_ID, post.getID(), this.getReadableDatabase()) == true) {
                db.update(ISSUE_TABLE_NAME, contentValues, ISSUE_ID + "=?", new String[]{contentValues.getAsString("id")});
            } else {
                db.insert(ISSUE_TABLE_NAME, null, contentValues);
                Log.v("Database insert", post.getID());
            }
        }
    }


    public void updateIssues(ArrayList<Issue> posts) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null list does nothing.
        if (posts != null) {
            for (Issue post : posts
                    ) {
                // A stored issue already marked downloaded is left as it is, so new data cannot
                // overwrite its local thumbnail path and download flag. Each check costs an
                // existence query plus a full getIssue, which also loads that issue's pages.
                if (issueExists(post.getID()) && getIssue(post.getID()).isDownloaded()) {
                    // downloaded issues are kept as they are
                } else {
                    updateIssue(post, db);
                }
            }
        }

    }

    public Issue getIssue(String id) {
        Issue post = null;
        // A null id returns null without a query.
        if (id != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT * FROM " + ISSUE_TABLE_NAME +
                    " WHERE " + ISSUE_ID + " = ?";
            Cursor res = db.rawQuery(query, new String[]{id});
            ArrayList<Issue> list = getIssues(res);
            // Precondition: an issue with this id exists. getIssues returns null for an empty
            // cursor, so a missing id throws a NullPointerException here.
            post = list.get(0);
        }
        return post;
    }

    /**
     * Returns null, not an empty list, when the cursor has no rows. Each row runs one more query
     * to load that issue's pages, and ISSUE_PICS is not read back. The cursor is closed.
     */
    public ArrayList<Issue> getIssues(Cursor res) {
        ArrayList<Issue> list = null;

        // Columns are looked up by name, so the column order of SELECT * does not matter.
        if (res.moveToFirst()) {
            list = new ArrayList<Issue>();
            do {
                String id = res.getString(res.getColumnIndex(ISSUE_ID));
                String title = res.getString(res.getColumnIndex(ISSUE_NAME));
                String content = res.getString(res.getColumnIndex(ISSUE_CONTENT));
                String date = res.getString(res.getColumnIndex(ISSUE_DATE));
                String thumbUrl = res.getString(res.getColumnIndex(ISSUE_THUMBURL));
                String thumbPath = res.getString(res.getColumnIndex(ISSUE_THUMBPATH));
                String price = res.getString(res.getColumnIndex(ISSUE_PRICE));
                String downloadedString = res.getString(res.getColumnIndex(ISSUE_DOWNLOADED));
                Issue newPost = new Issue();
                newPost.setID(id);
                newPost.setName(title);
                newPost.setContent(content);
                newPost.setDateString(date);
                newPost.setContext(context);
                newPost.setPrice(price);
                newPost.setThumbPath(thumbPath);
                newPost.setThumbUrl(thumbUrl);
                // One page query per issue row, filtered by this issue's id. The pages are null
                // when the issue has none.
                newPost.setPages(this.getPages(newPost.getID()));
                newPost.setIsDownloadedString(downloadedString);
                list.add(newPost);

            } while (res.moveToNext());
        }
        res.close();
        return list;
    }

    public ArrayList<Issue> getIssues() {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + ISSUE_TABLE_NAME +
                " ORDER BY datetime(\"" + ISSUE_DATE + "\") DESC ";
        Cursor res = db.rawQuery(query, null);

        return getIssues(res);

    }

    public ArrayList<Issue> getDownloadedIssues() {

        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + ISSUE_TABLE_NAME +
                " WHERE " + ISSUE_DOWNLOADED + " = \"" + Issue.DOWNLOADED + "\"" +

                " ORDER BY datetime(\"" + ISSUE_DATE + "\") DESC ";
        Cursor res = db.rawQuery(query, null);

        return getIssues(res);

    }


    public void updatePage(Page page) {
        // Opens a writable database and delegates to the two-argument form.
        SQLiteDatabase db = this.getWritableDatabase();
        updatePage(page, db);
    }

    public void updatePage(Page page, SQLiteDatabase db) {
        // A page with a null id is skipped silently.
        if (page.getId() != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(PAGE_ID, page.getId());
            contentValues.put(PAGE_ISSUE_ID, page.getIssueId());
            contentValues.put(PAGE_THUMB_URL, page.getThumbUrl());
            contentValues.put(PAGE_THUMB_PATH, page.getThumbPath());
            contentValues.put(PAGE_THUMB_WIDTH, page.getThumbWidth());
            contentValues.put(PAGE_THUMB_HEIGHT, page.getThumbHeight());
            contentValues.put(PAGE_IMAGE_URL, page.getImageUrl());
            contentValues.put(PAGE_IMAGE_PATH, page.getImagePath());
            contentValues.put(PAGE_IMAGE_WIDTH, page.getImageWidth());
            contentValues.put(PAGE_IMAGE_HEIGHT, page.getImageHeight());


            // Same check-then-update-or-insert as for issues; the existence check uses a
            // separately fetched readable database.
            if (isInDB(PAGE_TABLE_NAME, PAGE_ID, page.getId(), this.getReadableDatabase()) == true) {
                db.update(PAGE_TABLE_NAME, contentValues, PAGE_ID + "=?", new String[]{contentValues.getAsString("id")});
            } else {
                db.insert(PAGE_TABLE_NAME, null, contentValues);
                Log.v("Database insert", page.getId());
            }
        }
    }

    public void updatePages(ArrayList<Page> pages) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null list throws here; updateIssue only calls this after hasPages returns true.
        for (Page p : pages
                ) {
            updatePage(p, db);

        }

    }

    public Page getPage(String id) {
        Page post = null;
        if (id != null) {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "SELECT * FROM " + PAGE_TABLE_NAME +
                    " WHERE " + PAGE_ID + " = ?";
            Cursor res = db.rawQuery(query, new String[]{id});
            // getPages moves to the first row itself, so this call does not change the result.
            res.moveToFirst();
            ArrayList<Page> list = getPages(res);
            // Precondition: the page exists. An empty cursor makes getPages return null and this
            // line throw.
            post = list.get(0);
        }
        return post;
    }

    /**
     * Returns null when the cursor is empty. The cursor is closed.
     */
    public ArrayList<Page> getPages(Cursor res) {
        ArrayList<Page> list = null;

        // Returns null rather than an empty list, which getPage and getIssues' page loading both
        // rely on when checking for no rows.
        if (res.moveToFirst()) {
            list = new ArrayList<Page>();
            do {

                String id = res.getString(res.getColumnIndex(PAGE_ID));
                String issueId = res.getString(res.getColumnIndex(PAGE_ISSUE_ID));
                String imageUrl = res.getString(res.getColumnIndex(PAGE_IMAGE_URL));
                String imagePath = res.getString(res.getColumnIndex(PAGE_IMAGE_PATH));
                String imageHeight = res.getString(res.getColumnIndex(PAGE_IMAGE_HEIGHT));
                String imageWidth = res.getString(res.getColumnIndex(PAGE_IMAGE_WIDTH));
                String thumbUrl = res.getString(res.getColumnIndex(PAGE_THUMB_URL));
                String thumbPath = res.getString(res.getColumnIndex(PAGE_THUMB_PATH));
                String thumbWidth = res.getString(res.getColumnIndex(PAGE_THUMB_WIDTH));
                String thumbHeight = res.getString(res.getColumnIndex(PAGE_THUMB_HEIGHT));

                Page newPost = new Page();
                newPost.setId(id);
                newPost.setIssueId(issueId);
                newPost.setContext(context);
                newPost.setImagePath(imagePath);
                newPost.setImageUrl(imageUrl);
                newPost.setImageWidth(imageWidth);
                newPost.setImageHeight(imageHeight);
                newPost.setThumbPath(thumbPath);
                newPost.setThumbUrl(thumbUrl);
                newPost.setThumbWidth(thumbWidth);
                newPost.setThumbHeight(thumbHeight);
                list.add(newPost);

            } while (res.moveToNext());
        }
        res.close();
        return list;
    }

    public ArrayList<Page> getPages() {

        SQLiteDatabase db = this.getReadableDatabase();

        // All pages of all issues, in no set order.
        String query = "SELECT * FROM " + PAGE_TABLE_NAME;
        Cursor res = db.rawQuery(query, null);

        return getPages(res);
    }

    public ArrayList<Page> getPages(String parentId) {
        SQLiteDatabase db = this.getReadableDatabase();

        String query = "SELECT * FROM " + PAGE_TABLE_NAME +
                " WHERE " + PAGE_ISSUE_ID + " = ?";
        // String.valueOf turns a null parentId into the text "null", so a null id matches only a
        // stored issueId that is literally that text.
        Cursor res = db.rawQuery(query, new String[]{String.valueOf(parentId)});

        return getPages(res);
    }

    public boolean isInDB(String table, String field, String post_id, SQLiteDatabase db) {
        // Table and column names go straight into the SQL, with the column quoted as an
        // identifier, so callers pass this class's constants. Only the value is bound as a
        // parameter.
        String query = "SELECT * FROM " + table +
                " WHERE (\"" + field + "\" = ?); ";
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(post_id)});
        boolean exists = false;
        // Only the row count matters. Example: isInDB(PAGE_TABLE_NAME, PAGE_ID, "p1", db) is true
        // once a page with id p1 is stored. The cursor is closed on both branches.
        if (cursor.getCount() > 0) {
            exists = true;
            cursor.close();
        } else {
            cursor.close();
        }
        return exists;
    }

    public int getPostType(String id) {
        int postType = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ISSUE_TABLE_NAME +
                " WHERE " + ISSUE_ID + " = ?";
        Cursor res = db.rawQuery(query, new String[]{String.valueOf(id)});
        // The issue table is checked first, so an id present in both tables is reported as ISSUE
        // and its page row is never looked at.
        if (res.moveToFirst()) {
            postType = ISSUE;
            res.close();
        } else {
            // check in pages
            query = "SELECT * FROM " + PAGE_TABLE_NAME +
                    " WHERE " + PAGE_ID + " = ?";
            // Reached only when no issue has this id. The result stays 0 if no page has it either.
            res = db.rawQuery(query, new String[]{String.valueOf(id)});
            if (res.moveToFirst()) {
                postType = PAGE;
            }
            res.close();

        }

        return postType;
    }

    public void deletePost(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // An id found in neither table falls to the default branch, so nothing is deleted.
        int postType = this.getPostType(id);

        // For an issue, delete its pages first, then the issue itself
        switch (postType) {
            case ISSUE:
                // getIssue also loads the pages, which gives the list of page ids to delete before
                // the issue row.
                Issue issue = this.getIssue(id);
                if (issue.hasPages()) {
                    for (Page p : issue.getPages()) {
                        this.deletePage(p.getId(), db);
                    }
                }
                // Pages and their thumbnails are removed first, then deleteIssue removes the
                // issue's own thumbnail and row.
                this.deleteIssue(id);
                break;
            case PAGE:
                this.deletePage(id);
                break;
            default:
                break;

        }
    }


    public void deleteIssue(String id, SQLiteDatabase db) {
        // An id with no stored issue is a no-op. The issue's pages are not touched here;
        // deletePost removes them first.
        if (issueExists(id)) {
            Issue issue = this.getIssue(id);
            if (issue.getThumbPath() != null) {
                File file = context.getFilesDir();
                // The stored thumbnail path is relative to the app's files directory. A failed
                // file delete only skips the log line, and the row is still deleted.
                File mypath = new File(file, issue.getThumbPath());
                boolean mdeleted = mypath.delete();

                if (mdeleted) {
                    Log.v(TAG, "Deleted Image");
                }
            }
            db.delete(ISSUE_TABLE_NAME,
                    ISSUE_ID + "=?", new String[]{id});
        }
    }

    public void deleteIssue(String id) {
        // Opens a writable database and delegates to the two-argument form.
        deleteIssue(id, this.getWritableDatabase());
    }

    /**
     * Precondition: the page exists. Only the thumbnail file, when the page has one, is removed;
     * the file at imagePath stays on disk.
     */
    public void deletePage(String id, SQLiteDatabase db) {
        // getPage must find the row, or the call fails before the file or the row is removed.
        Page page = this.getPage(id);
        if (page.getThumbPath() != null) {
            File file = context.getFilesDir();
            File mypath = new File(file, page.getThumbPath());
            boolean mdeleted = mypath.delete();
            if (mdeleted) {
                Log.v(TAG, "Deleted Image");
            }
        }

        db.delete(PAGE_TABLE_NAME,
                PAGE_ID + "=?", new String[]{id});
    }

    public void deletePage(String id) {
        // Opens a writable database and delegates to the two-argument form.
        deletePage(id, this.getWritableDatabase());
    }


    public Boolean issueExists(String id) {
        Boolean exists;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + ISSUE_TABLE_NAME +
                " WHERE " + ISSUE_ID + " = ?";
        Cursor res = db.rawQuery(query, new String[]{String.valueOf(id)});
        // moveToFirst is true when at least one row matches, which serves as the existence test.
        exists = res.moveToFirst();
        res.close();
        return exists;
    }



    public void deleteOrphanPage() {
        this.getReadableDatabase();
    }


//============ User Functions ============= //

    public void updateUser(User user) {
        // The logged column is not put in contentValues. An update keeps the stored flag, and an
        // insert leaves it null, which userLogged does not count as logged in.
        if(user != null) {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(USER_ID, user.getID());
            contentValues.put(USER_EMAIL_ADDRESS, user.getEmail_address());
            contentValues.put(USER_PHOTO_PATH, user.getPhoto_path());
            contentValues.put(USER_LAST_NAME, user.getLast_name());
            contentValues.put(USER_FIRST_NAME, user.getFirst_name());

            // Same check-then-update-or-insert pattern as issues and pages, keyed on the user's
            // id.
            if (isInDB(USER_TABLE_NAME, USER_ID, user.getID(), this.getReadableDatabase()) == true) {
                db.update(USER_TABLE_NAME, contentValues, USER_ID + "=?", new String[]{contentValues.getAsString("id")});
            } else {
                db.insert(USER_TABLE_NAME, null, contentValues);
            }
        }
    }
    public void updateUser(User user, Boolean logged) {
        if(user != null){
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(USER_ID, user.getID());
            contentValues.put(USER_EMAIL_ADDRESS, user.getEmail_address());
            contentValues.put(USER_PHOTO_PATH, user.getPhoto_path());
            contentValues.put(USER_LAST_NAME, user.getLast_name());
            contentValues.put(USER_FIRST_NAME, user.getFirst_name());

            // A null logged argument throws on unboxing here, before anything is written.
            if (logged){
                contentValues.put(USER_LOGGED, "true");
            } else {
                contentValues.put(USER_LOGGED, "false");
            }

            // The whole profile is rewritten together with the flag, so login and logout also
            // refresh the name, email and photo path.
            if (isInDB(USER_TABLE_NAME, USER_ID, user.getID(), this.getReadableDatabase()) == true) {
                db.update(USER_TABLE_NAME, contentValues, USER_ID + "=?", new String[]{contentValues.getAsString("id")});
            } else {
                db.insert(USER_TABLE_NAME, null, contentValues);
            }
        }
    }
    public void loginUser(User user){
        // Same save as updateUser, plus the logged flag set to "true".
        updateUser(user, true);
    }
    public void logoutUser(User user){
        // Same save, with the logged flag set to "false"; the row itself stays.
        updateUser(user, false);
    }
    /**
     * True when any user row holds "true" in the logged column. It does not tell which user is
     * logged in.
     */
    public Boolean userLogged(){

        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT * FROM " + USER_TABLE_NAME +
                " WHERE \"" + USER_LOGGED + "\" = \"true\"";
        Cursor res = db.rawQuery(query, null);
        boolean logged = res.getCount() > 0;
        res.close();
        return logged;
    }

}
