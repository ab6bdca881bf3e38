/*
 * Stores favourites in one SQLite table and implements DataAction over it. The user id given to
 * setUserId, stripped to letters and digits, is shared state: listing, the bookmark cap count and
 * new bookmarks all read it. Rows are found by the id column or by the pair of single time stamp
 * and conversation id. Bookmark checks instead match one entry inside the ';'-joined time stamps
 * column. Cursor helpers return null when nothing is found and close what they read.
 */
package com.quavero.fbha.object;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quavero.fbha.Favourite;
import com.quavero.fbha.inf.DataAction;

import java.util.ArrayList;

/**
 * Call setUserId first: with no user set, lists come back empty, the cap counts every row in the
 * table, and new bookmarks carry a null owner.
 */
public class DBHandler extends SQLiteOpenHelper implements DataAction {

    // All Static variables
    private static final String DATABASE_NAME = "favouritesManager";
    /**
     * checkBookmarkPossibility allows a bookmark while the count is under this, so a user keeps 20
     * rows at most.
     */
    private static final int MAXIMUM_BOOKMARK_NUMBER = 20;
    /**
     * Page size shared by getFavoritesFollowBy and getFavoritesByQuery, so each call returns at
     * most 100 rows.
     */
    private static final int LIMIT = 100;

    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Favourite table name
    private static final String TABLE_FAVOURITE = "favourite";

    // Favourite Table Columns names
    private static final String KEY_ID = "id";
    /**
     * Single time stamp that, with the conversation id, keys update and delete through sWhereKey.
     */
    private static final String KEY_TIMESTAMP = "timeStamp";
    private static final String KEY_CONVERSATION_ID = "conversation_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_CONTENT = "content";
    private static final String KEY_DESCRIPTION = "description";

    /**
     * Holds every time stamp of a bookmark, joined with ';' by bookmarkItem and matched entry by
     * entry in searchFirstFavouriteByKeys.
     */
    private static final String KEY_TIMESTAMPS = "timeStamps";
    private static final String KEY_THUMBNAIL = "thumbnail";

    /**
     * This order is what getFavouriteFromCursor reads by index: 0 is the id, 1 to 8 are the text
     * columns. It also equals the CREATE order that SELECT * returns.
     */
    private static final String[] sAllFields = {
            KEY_ID,
            KEY_TIMESTAMP, KEY_CONVERSATION_ID, KEY_USER_ID,
            KEY_NAME, KEY_CONTENT, KEY_DESCRIPTION,
            KEY_TIMESTAMPS, KEY_THUMBNAIL};

    // sql condition
    private static final String sWhereKey = KEY_TIMESTAMP + " = ? and "
            + KEY_CONVERSATION_ID + " = ? ";
    // member
    protected String mUserId;

    /**
     * SQLiteOpenHelper creates or upgrades the database on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    public DBHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Because id is INTEGER PRIMARY KEY, SQLite assigns it on insert; addFavourite copies it
        // back and getFavoritesFollowBy pages on it.
        String CREATE_FAVOURITE_TABLE = "CREATE TABLE " + TABLE_FAVOURITE + "("
                + KEY_ID + " INTEGER PRIMARY KEY,"
                + KEY_TIMESTAMP + " TEXT,"
                + KEY_CONVERSATION_ID + " TEXT,"
                + KEY_USER_ID + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_CONTENT + " TEXT,"
                + KEY_DESCRIPTION + " TEXT,"
                + KEY_TIMESTAMPS + " TEXT,"
                + KEY_THUMBNAIL + " TEXT" + ")";
        db.execSQL(CREATE_FAVOURITE_TABLE);
    }

    /**
     * Any version change drops the table and recreates it, so stored favourites do not survive an
     * upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE);

        // Create tables again
        onCreate(db);
    }

    // insert
    public long addFavourite(Favourite favourite) {
        // insert returns -1 on failure, and that -1 is still set as the favourite's id and
        // returned.
        long rowId;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = extractFields(favourite);
        rowId = db.insert(TABLE_FAVOURITE, null, values);
        db.close(); // Closing database connection
        favourite.setId(rowId);
        return rowId;
    }

    // get one by row id
    public Favourite getFavouriteById(int id) {
        // Yields null when no row has this id; getFavouriteFromCursor closes the cursor either
        // way.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAVOURITE, sAllFields,
                KEY_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null, null);

        return getFavouriteFromCursor(cursor);
    }

    // Getting favourites of the current user
    public ArrayList<Favourite> getFavouritesByUserWithQuery(String whereClause) {
        ArrayList<Favourite> favouriteList = new ArrayList<>();
        // A null id, or one of five characters or fewer, returns an empty list without a query.
        // setUserId keeps five-character ids, yet they still get nothing here.
        if (mUserId != null && mUserId.length() > 5) {
            SQLiteDatabase db = this.getWritableDatabase();
            // mUserId goes in as a parameter, so an id with letters is a value, not a column name.
            String selectQuery = "SELECT  * FROM " + TABLE_FAVOURITE
                    + " WHERE " + KEY_USER_ID + "=? ";
            // whereClause is appended as raw SQL after the user filter, so callers may put ORDER
            // BY and LIMIT in it, as the paging methods do.
            if (whereClause != null && whereClause.length() > 0)
                selectQuery += " AND " + whereClause;
            Cursor cursor = db.rawQuery(selectQuery, new String[]{mUserId});

            // On an empty result moveToFirst is false, the loop is skipped and the list stays
            // empty.
            if (cursor.moveToFirst()) {
                do {
                    // Indexes follow the SELECT * column order, the same order as sAllFields.
                    Favourite favourite = new Favourite(cursor.getLong(0),
                            cursor.getString(1), cursor.getString(2), cursor.getString(3),
                            cursor.getString(4), cursor.getString(5), cursor.getString(6),
                            cursor.getString(7), cursor.getString(8));
                    // Adding favourite to list
                    favouriteList.add(favourite);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // return favourite list
        return favouriteList;
    }

    // Getting favourites Count
    public int getFavouritesCount(String userId) {
        // A null or empty user id counts every row in the table. The same emptiness test then
        // decides whether a bind argument is passed.
        String countQuery = (userId != null && userId.length() > 0) ?
                "SELECT  count(*) as number FROM " + TABLE_FAVOURITE + " WHERE " + KEY_USER_ID + " = ?" :
                "SELECT  count(*) as number FROM " + TABLE_FAVOURITE;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, TextUtils.isEmpty(userId) ? null : new String[]{userId});
        // getCount gives the result row count, 1 for a count query. It is replaced by the counted
        // value whenever the first row can be read.
        int count = cursor.getCount();

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        // return count
        return count;
    }

    // Updating single favourite
    public int updateFavouriteById(Favourite favourite) {
        // Returns the number of rows changed, 0 when no row has this id.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = extractFields(favourite);

        // updating row
        return db.update(TABLE_FAVOURITE, values, KEY_ID + " = ?",
                new String[]{String.valueOf(favourite.getId())});
    }

    // Updating single favourite
    public int updateFavouriteByKey(Favourite favourite) {
        // Every row sharing this time stamp and conversation id is overwritten, including its user
        // id column, whoever owned it.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = extractFields(favourite);

        // updating row
        return db.update(TABLE_FAVOURITE, values, sWhereKey,
                new String[]{favourite.getTimeStamp(), favourite.getConversationId()});
    }

    /**
     * Puts every column except id, so an insert gets a new id and an update keeps the existing
     * one.
     */
    private ContentValues extractFields(Favourite favourite) {
        ContentValues values = new ContentValues();
        values.put(KEY_TIMESTAMP, favourite.getTimeStamp());
        values.put(KEY_CONVERSATION_ID, favourite.getConversationId());
        values.put(KEY_USER_ID, favourite.getUserId());
        values.put(KEY_NAME, favourite.getName());
        values.put(KEY_CONTENT, favourite.getContent());
        values.put(KEY_DESCRIPTION, favourite.getDescription());
        values.put(KEY_TIMESTAMPS, favourite.getTimeStamps());
        values.put(KEY_THUMBNAIL, favourite.getThumbnailAsString());
        return values;
    }

    // Deleting single favourite
    public void deleteFavouriteById(Favourite favourite) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FAVOURITE, KEY_ID + " = ?",
                new String[]{String.valueOf(favourite.getId())});
        db.close();
    }

    // Deleting single favourite
    public void deleteFavouriteByKeys(Favourite favourite) {
        // Removes all rows with this time stamp and conversation id, regardless of user.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FAVOURITE, sWhereKey,
                new String[]{favourite.getTimeStamp(), favourite.getConversationId()});
        db.close();
    }

    // get one
    public Favourite getFavouriteByKeys(String timeStamp, String conversationId) {
        // Gives null when nothing matches; with several matches only the first row is used.
        Cursor cursor = getFavouriteCursor(timeStamp, conversationId);
        return getFavouriteFromCursor(cursor);
    }

    /**
     * Returns an open cursor the caller must close, or null.
     */
    private Cursor getFavouriteCursor(String timeStamp, String conversationId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(TABLE_FAVOURITE, sAllFields, sWhereKey,
                new String[]{timeStamp, conversationId}, null, null, null, null);
        // An empty result is closed and becomes null so callers see "not found" as null.
        if (cursor != null && cursor.getCount() <= 0) {
            cursor.close();
            cursor = null;
        }
        return cursor;
    }

    private Favourite getFavouriteFromCursor(Cursor cursor) {
        Favourite favourite = null;
        // Only the first row is read, even when several rows match.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            favourite = new Favourite(cursor.getLong(0),
                    cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getString(6),
                    cursor.getString(7), cursor.getString(8));
        }
        // Closing here in every case means callers never close the cursor themselves.
        if (cursor != null)
            cursor.close();
        return favourite;
    }

    // search by conversation id and one of the stored time stamps
    private Cursor searchFirstFavouriteByKeys(String timeStamp, String conversationId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // A conversation id shorter than 5 or a time stamp shorter than 2 gives a null cursor,
        // read as "not bookmarked". LIKE matches one whole entry of the ';'-joined stamps: stored
        // "12;345" matches "345" but not "34".
        if (conversationId != null && conversationId.length() >= 5
                && timeStamp != null && timeStamp.length() >= 2)
            cursor = db.query(TABLE_FAVOURITE, sAllFields, KEY_CONVERSATION_ID
                            + " = ? and ';' || " + KEY_TIMESTAMPS + " || ';' LIKE ? ",
                    new String[]{conversationId, "%;" + timeStamp + ";%"}, null, null, null, null);
        // A non-null cursor is open and may hold no rows; callers close it.
        return cursor;
    }

    // get one
    private Favourite getFavouriteMatching(String timeStamp, String conversationId) {
        // Gives null when the keys are too short or nothing matches.
        Cursor cursor = searchFirstFavouriteByKeys(timeStamp, conversationId);
        return getFavouriteFromCursor(cursor);
    }

    // user id
    @Override
    public void setUserId(String userId) {
        // For example, "ab-12.cd" becomes "ab12cd" and "abcd" becomes null. Length is checked
        // before stripping, so an id with symbols can drop below five characters.
        mUserId = validate(userId);
    }

    private String validate(String userId) {
        if (userId != null && userId.length() >= 5)
            userId = userId.replaceAll("[^A-Za-z0-9]", "");
        else
            userId = null;
        return userId;
    }

    @Override
    public String getUserId() {
        return mUserId;
    }

    @Override
    public void addFavorite(Context context, Favourite fav) {
        // Overwrites any user id the favourite carried with the current one before inserting.
        fav.setUserId(mUserId);
        addFavourite(fav);
    }

    @Override
    public void removeFavorite(Context context, Favourite fav) {
        // Deletes by time stamp and conversation id, not by row id.
        deleteFavouriteByKeys(fav);
    }

    @Override
    public ArrayList<Favourite> getFavorites(Context context) {
        // No extra clause is passed, so this returns all of the user's rows, with no 100-row
        // limit.
        return getFavouritesByUserWithQuery(null);
    }

    @Override
    public boolean isBookmarked(Context context, String name, String where) {
        // name is used as the time stamp and where as the conversation id. The check is therefore
        // true when any stored stamp list for that conversation contains name.
        Cursor cursor = searchFirstFavouriteByKeys(name, where);
        boolean bookmarked = cursor != null && cursor.getCount() > 0;
        if (cursor != null)
            cursor.close();
        return bookmarked;
    }

    @Override
    public Favourite bookmarkItem(Context context, String name, String where,
                                  String userName, String[] contents, String description, String[] timeStamps, String[] thumbs) {
        Favourite favourite = null;
        // If the item is already bookmarked, the stored row is returned and nothing is inserted.
        // If it is not and the user is at the cap, null is returned.
        if (!isBookmarked(context, name, where)) {
            if (checkBookmarkPossibility(context)) {
                // For example, contents {"a","b"} become "a\nb" and stamps {"10","20"} become
                // "10;20", the form that later bookmark checks search.
                String content = TextUtils.join("\n", contents);
                String timeSpans = TextUtils.join(";", timeStamps);
                favourite = new Favourite(name, where, mUserId, userName,
                        content, description, timeSpans, thumbs);
                favourite.setIsRecentlyAdded(true);
                // addFavourite sets the new row id on this object before it is returned.
                addFavourite(favourite);
            }
        } else {
            favourite = getFavouriteMatching(name, where);
        }
        return favourite;
    }

    @Override
    public void updateFavourite(Context context, Favourite fav) {
        // Matches by single time stamp and conversation id, so fav needs both set.
        updateFavouriteByKey(fav);
    }

    @Override
    public void clear(Context context) {
        // Deletes every row whose id is above 0, for all users, not only the current one.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_FAVOURITE, KEY_ID + " > ?",
                new String[]{String.valueOf(0)});
        db.close();
    }

    @Override
    public ArrayList<Favourite> getFavoritesFollowBy(Context context, Favourite last) {
        // Keyset paging: a null last starts from id 0. For example, a last item with id 57 returns
        // up to 100 of the user's rows with ids above 57, in id order.
        String limit = KEY_ID + " > " + (last != null ? last.getId() : 0L)
                + " ORDER BY " + KEY_ID + " ASC LIMIT " + LIMIT;
        return getFavouritesByUserWithQuery(limit);
    }

    @Override
    public ArrayList<Favourite> getFavoritesByQuery(Context context, String query) {
        // quotes are doubled so the query stays inside the SQL string literal
        String escapedQuery = query != null ? query.replace("'", "''") : null;
        // A null or empty query becomes "1", which is always true, so the page is the user's first
        // 100 rows. Otherwise description or content must contain the text; for example, it's
        // becomes like '%it''s%'.
        String conditions = (query != null && query.length() > 0) ?
                "(" + KEY_DESCRIPTION + " like '%" + escapedQuery + "%' OR " + KEY_CONTENT
                        + " like '%" + escapedQuery + "%')" : "1";
        String limit = conditions + " ORDER BY " + KEY_ID + " ASC LIMIT " + LIMIT;
        return getFavouritesByUserWithQuery(limit);
    }

    @Override
    public boolean checkBookmarkPossibility(Context context) {
        // For example, 19 stored rows allow one more bookmark and 20 refuse. With no user set, the
        // whole table is counted.
        return getFavouritesCount(mUserId) < MAXIMUM_BOOKMARK_NUMBER;
    }

    // validated user
    @Override
    public boolean isValidatedUser() {
        // Needs more than five characters, one more than setUserId keeps, so a five-character id
        // is stored but not treated as valid.
        return !TextUtils.isEmpty(mUserId) && mUserId.length() > 5;
    }
}
