/*
 * Holds the column names, content URI and CREATE TABLE statement for a users table in which each
 * row is keyed by a case-insensitive user value and, optionally, by an API id.
 */
package com.telvilix.content;

import android.net.Uri;

/**
 * Database schema for Users.
 *
 */
public interface UsersTable {
    
    String TABLE_NAME = "users";
    /**
     * Names the required unique column. Under NOCASE, "Bob" and "bob" count as one user, so the
     * second insert is dropped.
     */
    String USER = "user";

    Uri CONTENT_URI = 
        Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /**
     * AUTOINCREMENT keeps ids rising, so an id freed by deleting a user is never handed out again.
     */
    String ROW_ID = "_id";

    /** USER object details **/
    String API_EMAIL = "email";
    String API_FIRST_NAME = "first_name";
    String API_LAST_NAME = "last_name";
    String API_ID = "api_id";
    String API_PARENT_ID = "parent_id";
    String CELL_PHONE = "cell_phone";
    String PRIME_PHONE = "prime_phone";
    String SECOND_PHONE = "second_phone";
    String STREET_NUMBER = "street_number";
    String ADDR_LINE_1 = "addr_line_1";
    String ADDR_LINE_2 = "addr_line_2";
    String CITY = "city";
    String STATE = "state";
    String ZIP_CODE = "zip_code";
    String LAST_LOGIN = "last_login";
    String USER_TYPE = "user_type";
    String USER_TYPE_ALT = "user_type_alt";
    String UPDATED = "updated";

    /**
     * The API id is unique but nullable. SQLite treats NULLs as distinct, so any number of users
     * may lack one, while a repeated non-null id is ignored. The updated column defaults to 1 and
     * user_type defaults to 0.
     */
    String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" 
        + ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
        + USER + " TEXT NOT NULL ON CONFLICT IGNORE COLLATE NOCASE UNIQUE ON CONFLICT IGNORE, "
        + API_ID + " TEXT UNIQUE ON CONFLICT IGNORE, "
        + API_FIRST_NAME + " TEXT COLLATE NOCASE, "
        + API_LAST_NAME + " TEXT COLLATE NOCASE, "
        + API_EMAIL + " TEXT, "
        + LAST_LOGIN + " TEXT, "
        + USER_TYPE + " INTEGER DEFAULT 0, "
        + USER_TYPE_ALT + " TEXT COLLATE NOCASE, "
        + API_PARENT_ID + " TEXT, "
        + CELL_PHONE + " TEXT, "
        + PRIME_PHONE + " TEXT, "
        + SECOND_PHONE + " TEXT, "
        + STREET_NUMBER + " TEXT COLLATE NOCASE, "
        + ADDR_LINE_1 + " TEXT COLLATE NOCASE, "
        + ADDR_LINE_2 + " TEXT COLLATE NOCASE, "
        + CITY + " TEXT COLLATE NOCASE, "
        + STATE + " TEXT COLLATE NOCASE, "
        + ZIP_CODE + " TEXT COLLATE NOCASE, "
        + UPDATED + " INTEGER DEFAULT 1)";
}
