package com.telvilix.content;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * This contract defines metadata for the Branding data store.
 */
public interface BrandingTable
{
    /** Table name and content URI for the branding data. */
    final String TABLE_NAME = "branding";
    /**
     * The URI path is TABLE_NAME on the shared authority, so renaming the table also changes the
     * URI.
     */
    final Uri CONTENT_URI = Uri.parse("content://ca.vmedia.protect.android.SYSTEM_CONTENT/" + TABLE_NAME);

    /** Fully-qualified dealer id. */
    public static final String DEALER_ID = "dealer_id";
    
    /** Short dealer name. */
    public static final String SHORT_NAME = "short_name";
    
    /** Full dealer name. */
    public static final String LONG_NAME = "long_name";
    
    /** Dealer phone number. */
    public static final String PHONE = "phone";
    
    /** Dealer contact. */
    public static final String CONTACT_NAME = "contact_name";
    
    /** Dealer contact email. */
    public static final String CONTACT_EMAIL = "contact_email";
    
    /** Dealer support URL. */
    public static final String SUPPORT_URL = "support_url";
    
    /** Dealer app enabled. */
    public static final String ENABLED = "enabled";
    
    /** Splash screen enabled. */
    public static final String SPLASH_ENABLED = "splash_enabled";
    
    /** Splash screen background color. */
    public static final String SPLASH_BG = "splash_bg";
    
    /** Splash screen logo display mode. */
    public static final String IMAGE_SPLASH = "image_splash";
    
    /** Splash screen logo URL. */
    public static final String IMAGE_URL = "image_url";
    
    /** Keypad logo border. */
    public static final String LOGO_BORDER = "logo_border";
    
    /** Keypad logo URL. */
    public static final String LOGO_URL = "logo_url";
    
    /** Flag for the keypad logo status (enable/disabled). */
    public static final String KEYPAD_LOGO_ENABLED = "keypad_logo_enabled";
    
    /** Row ID for the rowed branding data. */
    public static final String ROW_ID = BaseColumns._ID;
    
    /** SQL statement for this table creation. */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
        +   ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
        +   ", " + DEALER_ID + " TEXT NOT NULL ON CONFLICT IGNORE UNIQUE ON CONFLICT IGNORE"
        +   ", " + SHORT_NAME + " TEXT COLLATE NOCASE"
        +   ", " + LONG_NAME + " TEXT COLLATE NOCASE"
        +   ", " + PHONE + " TEXT"
        +   ", " + CONTACT_NAME + " TEXT COLLATE NOCASE"
        +   ", " + CONTACT_EMAIL + " TEXT"
        +   ", " + SUPPORT_URL + " TEXT"
        +   ", " + ENABLED + " INTEGER DEFAULT 0"
        +   ", " + SPLASH_ENABLED + " INTEGER DEFAULT 0"
        +   ", " + SPLASH_BG + " TEXT"
        +   ", " + IMAGE_SPLASH + " INTEGER DEFAULT 0"
        +   ", " + IMAGE_URL + " TEXT"
        +   ", " + LOGO_BORDER + " TEXT"
        +   ", " + LOGO_URL + " TEXT"
        +   ", " + KEYPAD_LOGO_ENABLED + " INTEGER DEFAULT 0"
        +   ")";
}
