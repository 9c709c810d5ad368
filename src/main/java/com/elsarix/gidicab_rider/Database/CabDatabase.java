/*
 * Stores the rider's notifications and favourite places in a local SQLite file through an
 * SQLiteOpenHelper that creates both tables on first use. Each public method opens the database,
 * runs one query or statement, and closes it again, so no handle is shared between calls.
 * insertNotification keeps at most 50 rows by first calling getNotificationCount and
 * getFirstRecordId and then deleting the oldest row. getNotifications reverses the rows it reads
 * so that they come back newest first. Favourite places are inserted and deleted by id, but their
 * reader hands back no items.
 */
package com.elsarix.gidicab_rider.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elsarix.gidicab_rider.views.FavouritePlaces.FavouritePlaceItem;
import com.elsarix.gidicab_rider.views.HomeNotifications.NotificationItem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class CabDatabase extends SQLiteOpenHelper {

    /**
     * Version given to SQLiteOpenHelper; raising it makes the helper call onUpgrade on an existing
     * file, which drops both tables.
     */
    private static int DB_VERSION = 1;
    private static String DB_NAME = "ic_passenger.sqlite3";

    // Table - Notifications =================================
    private static String TABLE_NOTIFICATIONS = "t_notifications";

    /**
     * getNotifications reads columns by position, so their order in onCreate (id, time, content,
     * new flag) must stay as it is.
     */
    private static String KEY_NOTI_ID = "noti_id";
    private static String KEY_NOTI_DATE_TIME = "noti_time";
    private static String KEY_NOTI_CONTENT = "noti_content";
    private static String KEY_NOTI_NEW = "noti_new";

    // Table - Favourite Pls --------------------------------
    private static String TABLE_FAVOURITE_PLACES = "t_favourite_places";

    /**
     * The id column is an integer primary key, so SQLite assigns it when insertFavouritePlace
     * leaves it out.
     */
    private static String KEY_FAV_ID = "id";
    private static String KEY_FAV_ADDRESS = "address";
    private static String KEY_FAV_LAT = "latitude";
    private static String KEY_FAV_LONG = "longitude";
    // -------------------------------------------------------

    public boolean hasNotifications() {
        // COUNT(*) always yields one row, so the result rests on the counted value: true only when
        // at least one notification is stored.
        boolean flag = false;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_NOTIFICATIONS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            if (cursor.getInt(0) > 0)
                flag = true;
        }
        if (cursor != null) cursor.close();
        db.close();
        return flag;
    }

    public int getNotificationCount() {
        int cnt = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT COUNT(*) FROM " + TABLE_NOTIFICATIONS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        db.close();
        return cnt;
    }

    public void deleteNotification(int noti_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NOTIFICATIONS + " WHERE " + KEY_NOTI_ID + " = " + noti_id);
        db.close();
    }

    public void insertNotification(NotificationItem notificationItem) {

        // Keeps the table at 50 rows: with 50 stored, the row with the smallest id is deleted
        // first, leaving 50 after the insert. Each helper call here opens and closes its own
        // database before this method opens one.
        if(getNotificationCount() >= 50) {
            deleteNotification(getFirstRecordId());
        }

        // No id is put, so SQLite assigns one above the current highest, which keeps the smallest
        // id on the oldest row for the cap above. The new flag is stored as 1 or 0.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_NOTI_DATE_TIME, convert_date(notificationItem.date_time));
        values.put(KEY_NOTI_CONTENT, notificationItem.content);
        values.put(KEY_NOTI_NEW, notificationItem.isNew ? 1 : 0);

        db.insert(TABLE_NOTIFICATIONS, null, values);
        db.close();
    }

    /**
     * insertNotification calls this only when the table holds 50 rows, so MIN always has a value
     * there.
     */
    public int getFirstRecordId() {
        int cnt = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "SELECT MIN(" + KEY_NOTI_ID + ") FROM " + TABLE_NOTIFICATIONS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
        }
        if (cursor != null) cursor.close();
        db.close();
        return cnt;
    }

    public void deleteAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_NOTIFICATIONS);
        db.close();
    }

    public void setAllNotifsRead() {
        SQLiteDatabase db = this.getWritableDatabase();
        // Clears the new flag on every stored row, so getNotifications then reports each one as
        // read.
        db.execSQL("UPDATE " + TABLE_NOTIFICATIONS + " SET " + KEY_NOTI_NEW + " = 0");
        db.close();
    }

    public ArrayList<NotificationItem> getNotifications() {
        ArrayList<NotificationItem> list = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_NOTIFICATIONS;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                // Columns are read by position in the onCreate order; a stored flag of 1 maps to
                // true and any other value to false.
                list.add(new NotificationItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        db.close();
        // With rows read in ascending id order, the reversal returns them newest first.
        Collections.reverse(list);
        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_NOTIFICATIONS_TABLE = "CREATE TABLE " + TABLE_NOTIFICATIONS + "("
                + KEY_NOTI_ID + " integer primary key," + KEY_NOTI_DATE_TIME + " text,"
                + KEY_NOTI_CONTENT + " text," + KEY_NOTI_NEW + " integer)";
        db.execSQL(CREATE_NOTIFICATIONS_TABLE);

        String CREATE_FAVOURITE_PLACES_TABLE = "CREATE TABLE " + TABLE_FAVOURITE_PLACES + "("
                + KEY_FAV_ID + " integer primary key," + KEY_FAV_ADDRESS + " text,"
                + KEY_FAV_LAT + " double," + KEY_FAV_LONG + " double)";
        db.execSQL(CREATE_FAVOURITE_PLACES_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Stored rows are discarded, not migrated, and both tables are recreated empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVOURITE_PLACES);
        onCreate(db);
    }

    public CabDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Reformats yyyy-MM-dd HH:mm:ss into dd MMM, yyyy HH:mm, dropping the seconds. Both formats
     * use the default locale, so month names follow the device language. A missing time, or one
     * in another format, is returned as it came.
     */
    public String convert_date(String datetime) {
        SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // parse need not consume the whole string, so text after the seconds is ignored; null
            // input skips parsing and is returned unchanged below.
            if (datetime != null) date = originalFormat.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null) return datetime;
        SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM, yyyy HH:mm");
        return targetFormat.format(date);
    }

    public ArrayList<FavouritePlaceItem> getFavouritePlaces() {
        ArrayList<FavouritePlaceItem> list = new ArrayList<>();

        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "SELECT * FROM " + TABLE_FAVOURITE_PLACES;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // rows are walked through but not mapped to items, so the list stays empty
            while (cursor.moveToNext()) {
            }
        }
        if (cursor != null) cursor.close();
        db.close();
        Collections.reverse(list);
        return list;

    }

    /**
     * No id is put, so SQLite assigns one; deleteFavouritePlace later removes a row by that id.
     */
    public void insertFavouritePlace(FavouritePlaceItem favouritePlaceItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_FAV_ADDRESS, favouritePlaceItem.getAddress());
        values.put(KEY_FAV_LAT, favouritePlaceItem.getLatitude());
        values.put(KEY_FAV_LONG, favouritePlaceItem.getLongitude());

        db.insert(TABLE_FAVOURITE_PLACES, null, values);
        db.close();
    }

    public void deleteFavouritePlace(int place_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_FAVOURITE_PLACES + " WHERE " + KEY_FAV_ID + " = " + place_id);
        db.close();
    }

}
