/*
 * Builds the current account's per-panel profile: a HelixUser that starts from the AccountUser
 * record and adds the panel user number, master flag, an optional decrypted PIN and password, and
 * a HelixPermissions set of eight arm levels, zone bypass and chimes. getUser first loads the
 * account and copies its id, owner flag and rename permission. It then overlays the first
 * panel-user row that matches the device and account id. Every constructor and reset leave a
 * HelixPermissions in mPermissions, which the narrowed getPermissions cast depends on, and both
 * Parcel paths pair each write with a read in the same order.
 */
package com.telvilix.users;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;

import com.telvilix.content.HelixUsersTable;
import com.telvilix.util.EncryptionManager;

public class HelixUser extends AccountUser {

  /**
   * Stays -1 when no panel-user row matched, and reset restores it.
   */
  private int mUserNumber = -1;
  private boolean mIsMasterUser;
  private String mUserPassword;
  private String mUserPIN;

  /**
   * Replaces the AccountPermissions made by the superclass constructor so the cast in
   * getPermissions holds.
   */
  private HelixUser() {
    super();
    mPermissions = new HelixPermissions();
  }

  /**
   * The implicit super() first builds an AccountPermissions, which the readParcelable below
   * replaces; the reads mirror writeToParcel field for field, and the parent id is neither written
   * nor read here.
   */
  private HelixUser(Parcel src) {
    setUsername(src.readString());
    mApiUserId = src.readString();
    mIsAccountOwner = (src.readByte() != 0); // boolean
    mIsMasterUser = (src.readByte() != 0); // boolean
    mPermissions = src.readParcelable(HelixPermissions.class.getClassLoader());
    mUserNumber = src.readInt();
    mUserPassword = src.readString();
    mUserPIN = src.readString();
  }

  /**
   * First-party accounts permissions for a particular panel.
   */
  public static HelixUser getUser(Context context, String deviceId) {
    return HelixUser.getUser(context, deviceId, false);
  }
  /**
   * With no matching row, the result still carries the account's id, owner flag and rename
   * permission, a user number of -1 and false panel permissions; the PIN and password are read
   * only when retrievePassword is true.
   */
  public static HelixUser getUser(Context context, String deviceId, boolean retrievePassword) {

    AccountUser aUser = AccountUser.getUser(context);
    HelixUser hUser = new HelixUser();
    hUser.setApiUserId(aUser.getApiUserId());
    hUser.setAccountOwner(aUser.isAccountOwner());
    HelixPermissions hp = hUser.getPermissions();
    hp.setCanRenamePanel(aUser.getPermissions().canRenamePanel());

    ContentResolver cr = context.getContentResolver();

    String selection = "device_id_fkey = ? AND api_user_id LIKE ?";
    // The account id comes from the persisted AccountUser, so this looks up the signed-in
    // account's entry for the given device.
    String[] selectionArgs = new String[]{deviceId, aUser.getApiUserId()};

    // A null projection returns every column, which the getColumnIndex lookups below rely on.
    Cursor cursor = cr.query(HelixUsersTable.CONTENT_URI, null,
        selection, selectionArgs, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        // Only the value 1 counts as true here and for the permission columns below; any other
        // integer reads as false.
        hUser.setMasterUser(cursor.getInt(cursor.getColumnIndex("is_master")) == 1);
        hUser.setUserNumber(cursor.getInt(cursor.getColumnIndex("user_number")));
        // Overwrites the id copied from the account with the value stored in the panel-user row.
        hUser.setApiUserId(cursor.getString(cursor.getColumnIndex("api_user_id")));
        hUser.setUsername(cursor.getString(cursor.getColumnIndex("username")));

        if (retrievePassword) {
          final String pin = cursor.getString(cursor.getColumnIndex("pin"));
          // Null or empty stored values skip decryption and leave the field null.
          if (!TextUtils.isEmpty(pin)) { hUser.setUserPIN(EncryptionManager.decrypt(pin)); }

          final String password = cursor.getString(cursor.getColumnIndex("password"));
          if (!TextUtils.isEmpty(password)) { hUser.setUserPassword(EncryptionManager.decrypt(password)); }
        }

        // Specific boolean state for user - 1: means true
        hp.setCanArmLevel1(cursor.getInt(cursor.getColumnIndex("can_arm_level_1")) == 1);
        hp.setCanArmLevel2(cursor.getInt(cursor.getColumnIndex("can_arm_level_2")) == 1);
        hp.setCanArmLevel3(cursor.getInt(cursor.getColumnIndex("can_arm_level_3")) == 1);
        hp.setCanArmLevel4(cursor.getInt(cursor.getColumnIndex("can_arm_level_4")) == 1);
        hp.setCanArmLevel5(cursor.getInt(cursor.getColumnIndex("can_arm_level_5")) == 1);
        hp.setCanArmLevel6(cursor.getInt(cursor.getColumnIndex("can_arm_level_6")) == 1);
        hp.setCanArmLevel7(cursor.getInt(cursor.getColumnIndex("can_arm_level_7")) == 1);
        hp.setCanArmLevel8(cursor.getInt(cursor.getColumnIndex("can_arm_level_8")) == 1);

        hp.setCanBypassZones(cursor.getInt(cursor.getColumnIndex("can_bypass_zones")) == 1);
        // isMasterUser already returns true for owners, so this is true for an owner even when
        // is_master is 0.
        hp.setCanSetChimes(hUser.isMasterUser() || hUser.isAccountOwner());
      }
      cursor.close();
    }

    return hUser;
  }

  public String getUserPassword() {
    return mUserPassword;
  }

  public void setUserPassword(String password) {
    mUserPassword = password;
  }

  @Override
  public HelixPermissions getPermissions() {
    // The cast holds because every constructor and reset in this class leave a HelixPermissions in
    // place, overriding the AccountPermissions that the superclass code assigns.
    return (HelixPermissions) mPermissions;
  }

  public int getUserNumber() {
    return mUserNumber;
  }

  private void setUserNumber(int userNumber) {
    this.mUserNumber = userNumber;
  }

  public String getUserPIN() {
    return mUserPIN;
  }

  private void setUserPIN(String userPIN) {
    this.mUserPIN = userPIN;
  }

  /**
   * Folds the account owner in, so an owner counts as master even when the panel row's is_master
   * is 0.
   */
  public boolean isMasterUser() {
    return mIsMasterUser || mIsAccountOwner;
  }
  private void setMasterUser(boolean masterUser) {
    this.mIsMasterUser = masterUser;
  }

  @Override
  public void reset() {
    // Must run before the reassignment below, because the superclass reset installs a plain
    // AccountPermissions.
    super.reset();
    mIsMasterUser = false;
    mPermissions = new HelixPermissions();
    mUserNumber = -1;
    mUserPassword = null;
    mUserPIN = null;
  }

  /**
   * Writes seven values plus the nested permissions, in exactly the order the Parcel constructor
   * reads them back.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(getUsername());
    dest.writeString(mApiUserId);
    dest.writeByte((byte) (mIsAccountOwner ? 1 : 0)); // boolean
    dest.writeByte((byte) (mIsMasterUser ? 1 : 0)); // boolean
    dest.writeParcelable(mPermissions, flags);
    dest.writeInt(mUserNumber);
    dest.writeString(mUserPassword);
    dest.writeString(mUserPIN);
  }

  public static final Creator<HelixUser> CREATOR = new Creator<HelixUser>() {
    @Override
    public HelixUser createFromParcel(Parcel in) {
      return new HelixUser(in);
    }

    @Override
    public HelixUser[] newArray(int size) {
      return new HelixUser[size];
    }
  };

  /**
   * Extends the account permissions with panel rights; its parcel form is the inherited rename
   * byte followed by ten bytes, one per flag.
   */
  public static class HelixPermissions extends AccountUser.AccountPermissions {
    private boolean mCanArmLevel1;
    private boolean mCanArmLevel2;
    private boolean mCanArmLevel3;
    private boolean mCanArmLevel4;
    private boolean mCanArmLevel5;
    private boolean mCanArmLevel6;
    private boolean mCanArmLevel7;
    private boolean mCanArmLevel8;
    private boolean mCanBypassZones;
    private boolean mCanSetChimes;

    HelixPermissions() {
      super();
    }

    private HelixPermissions(Parcel src) {
      // Reads the inherited rename byte first, matching the super.writeToParcel call at the start
      // of writeToParcel.
      super(src);
      mCanArmLevel1 = (src.readByte() != 0); // boolean
      mCanArmLevel2 = (src.readByte() != 0); // boolean
      mCanArmLevel3 = (src.readByte() != 0); // boolean
      mCanArmLevel4 = (src.readByte() != 0); // boolean
      mCanArmLevel5 = (src.readByte() != 0); // boolean
      mCanArmLevel6 = (src.readByte() != 0); // boolean
      mCanArmLevel7 = (src.readByte() != 0); // boolean
      mCanArmLevel8 = (src.readByte() != 0); // boolean
      mCanBypassZones = (src.readByte() != 0); // boolean
      mCanSetChimes = (src.readByte() != 0); // boolean
    }

    public boolean canArmLevel1() {
      return mCanArmLevel1;
    }

    public boolean canArmLevel2() {
      return mCanArmLevel2;
    }

    public boolean canArmLevel3() {
      return mCanArmLevel3;
    }

    public boolean canArmLevel4() {
      return mCanArmLevel4;
    }

    public boolean canArmLevel5() {
      return mCanArmLevel5;
    }

    public boolean canArmLevel6() {
      return mCanArmLevel6;
    }

    public boolean canArmLevel7() {
      return mCanArmLevel7;
    }

    public boolean canArmLevel8() {
      return mCanArmLevel8;
    }

    public boolean canBypassZones() {
      return mCanBypassZones;
    }

    public boolean canSetChimes() {
      return mCanSetChimes;
    }

    void setCanArmLevel1(boolean mCanArmLevel1) {
      this.mCanArmLevel1 = mCanArmLevel1;
    }

    void setCanArmLevel2(boolean mCanArmLevel2) {
      this.mCanArmLevel2 = mCanArmLevel2;
    }

    void setCanArmLevel3(boolean mCanArmLevel3) {
      this.mCanArmLevel3 = mCanArmLevel3;
    }

    void setCanArmLevel4(boolean mCanArmLevel4) {
      this.mCanArmLevel4 = mCanArmLevel4;
    }

    void setCanArmLevel5(boolean mCanArmLevel5) {
      this.mCanArmLevel5 = mCanArmLevel5;
    }

    void setCanArmLevel6(boolean mCanArmLevel6) {
      this.mCanArmLevel6 = mCanArmLevel6;
    }

    void setCanArmLevel7(boolean mCanArmLevel7) {
      this.mCanArmLevel7 = mCanArmLevel7;
    }

    void setCanArmLevel8(boolean mCanArmLevel8) {
      this.mCanArmLevel8 = mCanArmLevel8;
    }

    void setCanBypassZones(boolean canBypassZones) {
      this.mCanBypassZones = canBypassZones;
    }
    void setCanSetChimes(boolean canSetChimes) {
      this.mCanSetChimes = canSetChimes;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      // Written first so the Parcel constructor's super(src) finds the rename byte at the front.
      super.writeToParcel(dest, flags);
      dest.writeByte((byte) (mCanArmLevel1 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel2 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel3 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel4 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel5 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel6 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel7 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanArmLevel8 ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanBypassZones ? 1 : 0)); // boolean
      dest.writeByte((byte) (mCanSetChimes ? 1 : 0)); // boolean
    }

    public static final Creator<HelixPermissions> CREATOR = new Creator<HelixPermissions>() {
      @Override
      public HelixPermissions createFromParcel(Parcel in) {
        return new HelixPermissions(in);
      }

      @Override
      public HelixPermissions[] newArray(int size) {
        return new HelixPermissions[size];
      }
    };
  }
}
