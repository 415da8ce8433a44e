/*
 * Loads the signed-in account's user record from the users content provider into an AccountUser,
 * and lets that object, with its nested permissions, travel between Android components as a
 * Parcelable. getUser reads the stored API user id and queries for the first matching row. It then
 * derives the owner flag from two type columns and grants panel renaming only to owners.
 * writeToParcel and the Parcel constructor must handle fields in the same order, and
 * AccountPermissions is written as its own Parcelable so a subclass can extend both.
 */
package com.telvilix.users;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.telvilix.content.UsersTable;
import com.telvilix.util.Persistence;

public class AccountUser implements Parcelable {

  private String mUsername;
  /**
   * Package-private, like the owner flag and permissions, so HelixUser in this package can set
   * them directly when it fills or unparcels itself.
   */
  String mApiUserId;
  boolean mIsAccountOwner;
  private String mParentId;
  AccountPermissions mPermissions;

  /*
   * First-party accounts. NOT helix panel-devices!!
   */
  public static AccountUser getUser(Context context) {
    String apiUserId = Persistence.getUserApiId(context);
    return getUser(context, apiUserId);
  }

  /**
   * Returns a user with null fields and default false permissions when the cursor is null or no
   * row matches; only the first matching row is read.
   */
  public static AccountUser getUser(Context context, String apiUserId){

    AccountUser user = new AccountUser();

    ContentResolver cr = context.getContentResolver();
    String[] colsToCheck = new String[]{
        "user",
        "user_type",
        "user_type_alt",
        "parent_id"
    };

    String selection = "api_id LIKE ?";
    String[] selectionArgs = new String[]{apiUserId};

    Cursor cursor = cr.query(UsersTable.CONTENT_URI, colsToCheck,
        selection, selectionArgs, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // Account owner is denoted in either the integer type flags (0x20)
        // or the alternate string type
        int userTypeInt = cursor.getInt(cursor.getColumnIndex("user_type"));
        // Bit test: a user_type of 0x21 (33) gives 33 & 0x20 = 0x20, so owner; 0x01 gives 0, and
        // then only the string column can make the user an owner.
        boolean isMasterUser = (userTypeInt & 0x20) == 0x20;
        String alternateTypeStr = cursor.getString(cursor.getColumnIndex("user_type_alt"));
        boolean isMasterStringVersion = "user".equalsIgnoreCase(alternateTypeStr);
        String uParentId = cursor.getString(cursor.getColumnIndex("parent_id"));

        user.setAccountOwner(isMasterUser || isMasterStringVersion);
        user.setApiUserId(apiUserId);
        user.setParentId(uParentId);
        user.setUsername(cursor.getString(cursor.getColumnIndex("user")));
        // Runs after setAccountOwner so the rename permission reflects the owner flag just
        // derived.
        user.getPermissions().setCanRenamePanel(user.isAccountOwner());
      }

      // Closed only after every column read, since a closed cursor can no longer be read.
      cursor.close();
    }

    return user;
  }

  AccountUser() {
    mPermissions = new AccountPermissions();
  }

  /**
   * Reads in exactly the order writeToParcel writes: username, API id, owner byte, parent id,
   * permissions; any reordering shifts every later value.
   */
  private AccountUser(Parcel src) {
    mUsername = src.readString();
    mApiUserId = src.readString();
    mIsAccountOwner = (src.readByte() != 0);
    mParentId = src.readString();
    mPermissions = src.readParcelable(AccountPermissions.class.getClassLoader());
  }

  public String getApiUserId() {
    return mApiUserId;
  }

  public String getParentId() { return mParentId; }

  public AccountPermissions getPermissions() {
    return mPermissions;
  }

  public String getUsername() {
    return mUsername;
  }

  void setAccountOwner(boolean mIsAccountOwner) {
    this.mIsAccountOwner = mIsAccountOwner;
  }

  void setApiUserId(String mApiUserId) {
    this.mApiUserId = mApiUserId;
  }

  public void setParentId(String parentId) { mParentId = parentId; }

  void setUsername(String mUsername) {
    this.mUsername = mUsername;
  }

  public boolean isAccountOwner() {
    return mIsAccountOwner;
  }

  /**
   * Clears the id, owner flag and parent id and swaps in fresh permissions; the username is left
   * as it was.
   */
  public void reset() {
    mApiUserId = null;
    mIsAccountOwner = false;
    mParentId = null;
    mPermissions = new AccountPermissions();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(mUsername);
    dest.writeString(mApiUserId);
    dest.writeByte((byte) (mIsAccountOwner ? 1 : 0)); // boolean
    dest.writeString(mParentId);
    dest.writeParcelable(mPermissions, flags);
  }

  public static final Creator<AccountUser> CREATOR = new Creator<AccountUser>() {
    @Override
    public AccountUser createFromParcel(Parcel in) {
      return new AccountUser(in);
    }

    @Override
    public AccountUser[] newArray(int size) {
      return new AccountUser[size];
    }
  };

  public static class AccountPermissions implements Parcelable {
    private boolean mCanRenamePanel;

    AccountPermissions() {
      super();
    }

    AccountPermissions(Parcel src) {
      mCanRenamePanel = (src.readByte() != 0); // boolean
    }

    public boolean canRenamePanel() {
      return mCanRenamePanel;
    }

    void setCanRenamePanel(boolean mCanRenamePanel) {
      this.mCanRenamePanel = mCanRenamePanel;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeByte((byte) (mCanRenamePanel ? 1 : 0)); // boolean
    }

    public static final Creator<AccountPermissions> CREATOR = new Creator<AccountPermissions>() {
      @Override
      public AccountPermissions createFromParcel(Parcel in) {
        return new AccountPermissions(in);
      }

      @Override
      public AccountPermissions[] newArray(int size) {
        return new AccountPermissions[size];
      }
    };
  }
}
