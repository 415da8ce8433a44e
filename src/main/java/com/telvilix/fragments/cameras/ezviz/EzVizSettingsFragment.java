/*
 * Shows and edits the settings of one camera, identified by a device id and a serial number. It
 * fills the screen from two cursor loaders: loader 0 reads the name from the devices row, and
 * loader 1 reads everything else from the cameras row. Each user change goes through
 * onPreferenceChange to a private method. That method checks the network, sends the request on
 * this instance's thread pool and, when the change is accepted, writes the new value into the
 * local row. On failure it shows a snackbar and restarts loader 1, which puts the stored values
 * back into the widgets. Sub-screens are new instances of this same fragment, rooted at a
 * preference key.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.labo.kaji.fragmentanimations.MoveAnimation;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.RadialMotionDetectAreaActivity;
import com.telvilix.activities.RectangularMotionDetectAreaActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.fragments.panels.LegacyPanelFragment;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.RadioButtonPreference;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceVersion;
import com.videogo.openapi.bean.EZStorageStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class EzVizSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * All time zone IDs the runtime knows, read once per class load. The timezone list uses the
	 * same array for both its entries and its entry values.
	 */
	private static final String[] mTimzoneIds;
	/**
	 * Static, so every instance shares it. onViewCreated sets its time zone to GMT each time a
	 * view is created.
	 */
	private static final SimpleDateFormat sFormatter = new SimpleDateFormat("H:mm", Locale.getDefault());

	static {
		mTimzoneIds = TimeZone.getAvailableIDs();
	}

	/**
	 * Length in milliseconds of the move animation returned by onCreateAnimation.
	 */
	private static final long DURATION = 200;

	/**
	 * Each instance creates its own cached pool. Every background task in this fragment runs on
	 * it, and onDestroy shuts it down.
	 */
	private final ThreadPoolExecutor mTaskExecutor;
	/**
	 * The confirm dialog that is showing, if any. onStop dismisses it and clears the field.
	 */
	private AlertDialog mAlert;
	private ActionBar mActionBar;
	private ContentResolver mResolver;
	private String mBrand;
	private Preference mCameraInfo;
	private Preference mCardStatus;
	/**
	 * SD card status code, taken from the sdcard_status column or from polling in monitorFormat.
	 * -1 is shown as "checking", 3 means formatting is in progress, and 1, 2 and 4 get a problem
	 * dot. monitorFormat writes it on a pool thread and reads it back in onPostExecute.
	 */
	private int mCardStatusValue;
	private Preference mFormat;
	private SeekBarPreference mChimeDuration;
	private PreferenceScreen mChimeMode;
	private RadioButtonPreference mChimeMechanical;
	private RadioButtonPreference mChimeElectronic;
	private RadioButtonPreference mChimeNone;
	private SwitchPreference mMotionDetect;
	private ListPreference mNotifSound;
	private SeekBarPreference mMotionSensitivity;
	private Preference mStorageSettings;
	private Preference mMotionDetectArea;
	private Preference mReboot;
	private Preference mTimeSettings;
	private ListPreference mTimezone;
	private ListPreference mTimeFormat;
	private Preference mModel;
	private EditTextPreference mCameraName;
	private Preference mHardwareId;
	private Preference mFirmware;
	private Preference mSN;
	private SwitchPreference mMicrophone;
	private SwitchPreference mStatusLight;
	private SwitchPreference mIRLight;
	private SwitchPreference mPrivacy;
	private ListPreference mPirRange;
	private SwitchPreference mAutoFirmware;
	private Preference mFirmwareUpdate;
	/**
	 * Appended to every table URI and sent with every camera request. It comes from setDeviceId,
	 * or from saved state in onCreate.
	 */
	protected String mDeviceId;
	private String mFirmwareValue;
	/**
	 * Upgrade description from the last successful version check. showFirmwareUpdateConfirmDialog
	 * appends it to the dialog message.
	 */
	private String mFwUpdateDetails;
	private String mHardwareIdValue;
	private String mSerialNumber;
	/**
	 * Read from the key_code column. It is joined with the brand and serial number to build the
	 * qr_string passed to Wi-Fi setup.
	 */
	private String mVerifyCode;
	/**
	 * Preference key this instance is rooted at, or empty for the top-level screen. It decides the
	 * action bar subtitle and which checks onViewCreated starts.
	 */
	private String mRootKey;
	/**
	 * When empty, the camera has no zone set yet, and onLoadFinished puts an orange dot on the
	 * timezone and time-settings titles.
	 */
	private String mTimezoneId;
	private boolean mIsDoorbell;
	/**
	 * Both flags come from the latest loader 1 row and feed checkOnlineAndNotPrivate. Before the
	 * first delivery mOnline is false, so changes are refused until data arrives.
	 */
	private boolean mOnline;
	private boolean mPrivacyStatus;
	/**
	 * Last stored chime duration. Switching the chime mode sends this value, so a mode change
	 * keeps the current duration.
	 */
	private int mChimeDurationValue;

	/**
	 * The pool is created here, so each sub-screen instance gets its own executor instead of
	 * sharing its parent's.
	 */
	public EzVizSettingsFragment() {
		super();
		mTaskExecutor = AsyncTask.newCachedThreadPool();
	}

	/**
	 * Sends the chime mode (1 mechanical, 2 electronic, 3 none, matching the radio preferences)
	 * together with a duration. On success it stores both in the cameras row. In demo mode it
	 * reports success without a request or a write. On failure, while visible, it shows a snackbar
	 * and reloads loader 1 so the radio buttons and slider return to the stored state.
	 */
	private void adjustDoorbellChime(final int chimeMode, final int duration) {
		// Without a network no task is queued and no message reaches the camera. The preference
		// itself has already been accepted by onPreferenceChange.
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}

		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}

				// The local row is written only after the camera request succeeds, so stored
				// values follow what the request accepted rather than what the user tapped.
				final Boolean result = CameraRequest.adjustDoorbellChime(mDeviceId, chimeMode, duration);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("chime_duration", duration);
					values.put("chime_mode", chimeMode);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}

				return result;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				// The callback can arrive after the screen has been left. isVisible keeps getView
				// and the loader restart from running on a fragment that is no longer showing.
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, 0).show();
					// Re-queries the cameras row, and onLoadFinished then copies the stored chime
					// values back into the widgets.
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}

		}.execute(true);
	}

	/**
	 * Same request, store and reload pattern as adjustDoorbellChime, for the detect_sensitivity
	 * column. The value comes straight from the seek bar.
	 */
	private void adjustMotionSensitivity(final int sensitivity) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}

		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}

				final Boolean result = CameraRequest.adjustMotionSensitivity(mDeviceId, sensitivity);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("detect_sensitivity", sensitivity);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}

				return result;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}

		}.execute(true);
	}

	/**
	 * The value is the index parsed from the list's string value. onLoadFinished later uses the
	 * stored alarm_sound_mode as an index into camera_sound_mode_entries, so it must stay within
	 * that array.
	 */
	private void adjustNotifSound(final int soundMode) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.adjustNotifSound(mDeviceId, soundMode);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("alarm_sound_mode", soundMode);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_motion_sensitivity_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Stores the range in pir_range. onLoadFinished shows a stored range n as entries[n - 1], so
	 * ranges start at 1, and 0 leaves the summary unchanged.
	 */
	private void adjustPirRange(final int range) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.adjustPirRange(mDeviceId, range);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("pir_range", range);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_motion_pir_range_failed, 0)
					.show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Asks the EZ SDK for the version state of the camera's serial number. It stores the current
	 * version and the need-upgrade flag, starts progress polling if an upgrade is already running,
	 * and shows the firmware-update item only when an upgrade is needed. Demo mode and SDK errors
	 * return false, which hides that item.
	 */
	private void checkForFirmwareUpdate() {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return false;
				}
				
				try {
					// The lookup uses the serial number, not the device id. The serial comes from
					// loader 1, from setSerialNumber, or from saved state.
					final EZDeviceVersion fwVersion = EZGlobalSDK.getInstance().getDeviceVersion(mSerialNumber);
					if (fwVersion == null) {
						return false;
					} else {
						// Written on a pool thread and read later on the UI thread when the update
						// dialog is built.
						mFwUpdateDetails = fwVersion.getUpgradeDesc();

						final ContentValues values = new ContentValues();
						values.put("firmware_version", fwVersion.getCurrentVersion());
						// Stored as an int. onLoadFinished treats 1 as "update available" and adds
						// the orange dot to the info and update titles.
						values.put("update_available", fwVersion.getIsNeedUpgrade());
						mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);

						// An upgrade already in progress starts polling from here, so opening the
						// info screen again resumes the progress display.
						if (fwVersion.getIsUpgrading() == 1) {
							monitorFirmwareUpdate();
						}

						return fwVersion.getIsNeedUpgrade() == 1;
					}
				} catch (final BaseException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (mFirmwareUpdate != null && isVisible()) {
					// Keeps the item hidden on false. onViewCreated hid it before this check ran.
					mFirmwareUpdate.setVisible(result);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Returns true only when the last loaded row says the camera is online and not in privacy
	 * (sleep) mode. Otherwise it shows a snackbar naming the reason and returns false. The offline
	 * check comes first, so an offline camera in privacy mode gets the offline message.
	 */
	private boolean checkOnlineAndNotPrivate() {
		if (!mOnline) {
			StyledSnackbar.make(getView(), R.string.setting_not_available_offline, 0).show();
			return false;
		}
		
		if (mPrivacyStatus) {
			StyledSnackbar.make(getView(), R.string.setting_not_available_privacy, 0).show();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Removes this fragment as change listener from each change-driven preference that exists,
	 * then attaches it again when enable is true. onLoadFinished calls it with false before
	 * copying stored values into the widgets and with true afterwards, so listeners are off while
	 * that copying runs. Null checks are needed because a sub-screen's tree holds only part of the
	 * preferences.
	 */
	private void configureChangeListeners(final boolean enable) {
		if (mCameraName != null) {
			mCameraName.setOnPreferenceChangeListener(null);
			if (enable) {
				mCameraName.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mMicrophone != null) {
			mMicrophone.setOnPreferenceChangeListener(null);
			if (enable) {
				mMicrophone.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mStatusLight != null) {
			mStatusLight.setOnPreferenceChangeListener(null);
			if (enable) {
				mStatusLight.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mIRLight != null) {
			mIRLight.setOnPreferenceChangeListener(null);
			if (enable) {
				mIRLight.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mChimeMechanical != null) {
			mChimeMechanical.setOnPreferenceChangeListener(null);
			if (enable) {
				mChimeMechanical.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mChimeElectronic != null) {
			mChimeElectronic.setOnPreferenceChangeListener(null);
			if (enable) {
				mChimeElectronic.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mChimeDuration != null) {
			mChimeDuration.setOnPreferenceChangeListener(null);
			if (enable) {
				mChimeDuration.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mChimeNone != null) {
			mChimeNone.setOnPreferenceChangeListener(null);
			if (enable) {
				mChimeNone.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mMotionDetect != null) {
			mMotionDetect.setOnPreferenceChangeListener(null);
			if (enable) {
				mMotionDetect.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mNotifSound != null) {
			mNotifSound.setOnPreferenceChangeListener(null);
			if (enable) {
				mNotifSound.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mMotionSensitivity != null) {
			mMotionSensitivity.setOnPreferenceChangeListener(null);
			if (enable) {
				mMotionSensitivity.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mTimezone != null) {
			mTimezone.setOnPreferenceChangeListener(null);
			if (enable) {
				mTimezone.setOnPreferenceChangeListener(this);
			}
		}
		
		if (mTimeFormat != null) {
			mTimeFormat.setOnPreferenceChangeListener(null);
			if (enable) {
				mTimeFormat.setOnPreferenceChangeListener(this);
			}
		}

		if (mPrivacy != null) {
			mPrivacy.setOnPreferenceChangeListener(null);
			if (enable) {
				mPrivacy.setOnPreferenceChangeListener(this);
			}
		}

		if (mPirRange != null) {
			mPirRange.setOnPreferenceChangeListener(null);
			if (enable) {
				mPirRange.setOnPreferenceChangeListener(this);
			}
		}

		if (mAutoFirmware != null) {
			mAutoFirmware.setOnPreferenceChangeListener(null);
			if (enable) {
				mAutoFirmware.setOnPreferenceChangeListener(this);
			}
		}
	}
	
	/**
	 * Same pattern as the other switch handlers. It stores the flag in the ir_light column and
	 * reloads loader 1 on failure.
	 */
	private void enableIRLight(final boolean enable) {
		if (!App.isConnected(this.getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.enableIRLight(mDeviceId, enable);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("ir_light", enable);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_ir_light_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Stores the microphone flag after the camera accepts it. On failure, while visible, it
	 * reloads the switch from the row.
	 */
	private void enableMicroPhone(final boolean enable) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.enableMicrophone(mDeviceId, enable);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("microphone", enable);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_microphone_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Stores the flag in detect_enabled after the camera accepts it. On failure the reload
	 * restores the switch.
	 */
	private void enableMotionDetection(final boolean enable) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.enableMotionDetection(mDeviceId, enable);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("detect_enabled", enable);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_motion_detect_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Stores the flag in sleep_mode. onLoadFinished reads that column back into mPrivacyStatus,
	 * and while it is on, checkOnlineAndNotPrivate blocks every other change. The privacy switch
	 * itself is exempt from that check in onPreferenceChange, so it can still be turned off.
	 */
	private void enablePrivacyMode(final boolean enable) {
		if (!App.isConnected(this.getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.enablePrivacyMode(mDeviceId, enable);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("sleep_mode", enable);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_privacy_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}

		}.execute(true);
	}
	
	/**
	 * Stores the flag in status_light. onViewCreated hides the switch, and onLoadFinished only
	 * sets its checked state.
	 */
	private void enableStatusLight(final boolean enable) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.enableStatusLight(mDeviceId, enable);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("status_light", enable);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_status_light_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
		}.execute(true);
	}

	/**
	 * Asks the EZ SDK to format the storage of the camera's serial number. There is no demo check
	 * here; onPreferenceTreeClick blocks "format" in demo mode before the dialog opens. On success
	 * it starts monitorFormat to show progress. On failure it shows a snackbar and reloads the
	 * row.
	 */
	private void formatSDCard() {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				try {
					return EZGlobalSDK.getInstance().formatStorage(mSerialNumber, 0);
				} catch (final BaseException e) {
					e.printStackTrace();
					return false;
				}
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (isVisible()) {
					if (result) {
						monitorFormat();
					} else {
						StyledSnackbar.make(getView(), R.string.format_sdcard_failed, 0).show();
						LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
					}
				}
			}
			
		}.execute(true);
	}
	
	/**
	 * On Android O and later, opens the system settings for one notification channel of this app.
	 * Older versions open the app's notification page, using the app_package and app_uid extras.
	 */
	private void goToNotificationSettings(final String channelId) {
		final Intent intent = new Intent();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getActivity().getPackageName());
			if (!TextUtils.isEmpty(channelId)) {
				// The caller passes the device id. renameCamera creates the notification channel
				// with that same id, so this opens that camera's channel.
				intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
			}
		} else {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", getActivity().getPackageName());
			intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
		}
		
		startActivity(intent);
	}
	
	// Polls the update progress and reschedules itself while the camera is still updating.
	private void monitorFirmwareUpdate() {
		// Each round waits, then asks for update progress. A status of 0 publishes the progress
		// and returns true, and onPostExecute starts another round. Any other status, or an
		// exception, returns false and calls checkForFirmwareUpdate to refresh the version and
		// update flag.
		new AsyncTask<Void, Integer, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				// Sleeps on a pool thread, not the UI thread, so rounds come roughly 7.5 seconds
				// apart plus the request time.
				SystemClock.sleep(7500);

				boolean doPost = false;

				try {
					final JSONObject result = CameraRequest.checkUpdateProgress(mDeviceId);
					// optInt defaults to 0, so a response with no status field counts as "still
					// updating" and keeps the polling going.
					doPost = result.optInt("status", 0) == 0;
					if (doPost) {
						publishProgress(result.optInt("progress", 0));
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
				
				return doPost;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				// Polling stops once the fragment is not visible. Reopening the info screen calls
				// checkForFirmwareUpdate, which starts it again if an upgrade is running.
				if (isVisible()) {
					if (result) {
						monitorFirmwareUpdate();
					} else {
						checkForFirmwareUpdate();
					}
				}
			}
			
			@Override
			protected void onProgressUpdate(final Integer... values) {
				if (!isVisible()) {
					return;
				}
				
				final String result;
				final int progress = values[0];
				// For example, progress 40 sets the firmware summary to the "updating" text
				// followed by " 40%". A later onLoadFinished overwrites it with the stored
				// version.
				result = getString(R.string.updating) + " " + progress + "%";

				if (mFirmware != null) {
					mFirmware.setSummary(result);
				}
			}
			
		}.execute(true);
	}
	
	// Polls the SD card status and reschedules itself while formatting (status 3) is in progress.
	private void monitorFormat() {
		// onPreExecute hides the Format item. The background step reads the first storage entry,
		// writes its status into the cameras row and, while the status is 3, publishes the format
		// rate. onPostExecute schedules another round on 3 and then sets Format's state from the
		// status.
		new AsyncTask<Void, Integer, Void>(mTaskExecutor) {
			@Override
			protected Void doInBackground(final Void... params) {
				SystemClock.sleep(7500);
				
				try {
					List<EZStorageStatus> status = EZGlobalSDK.getInstance().getStorageStatus(mSerialNumber);
					EZStorageStatus currentStatus;
					// Set only after getStorageStatus returns. An empty or null list therefore
					// stores 4, which onLoadFinished marks as a problem and which hides Format.
					mCardStatusValue = 4;
					if (status != null && status.size() > 0) {
						// Only the first storage entry is considered.
						currentStatus = status.get(0);
						if (currentStatus != null) {
							mCardStatusValue = currentStatus.getStatus();
							if (mCardStatusValue == 3) {
								publishProgress(currentStatus.getFormatRate());
							}
						}
					}
					
					final ContentValues values = new ContentValues();
					values.put("sdcard_status", mCardStatusValue);
					// Writing the status to the row lets onLoadFinished update the card-status
					// text and the problem dots from it.
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				} catch (final Exception e) {
					e.printStackTrace();
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(final Void result) {
				if (isVisible()) {
					if (mCardStatusValue == 3) {
						monitorFormat();
					}
					
					if (mFormat != null) {
						// Status 0 to 2 is enabled and visible, 3 (formatting) is visible but
						// disabled, and -1 or 4 is hidden. For example, status 2 gives enabled and
						// visible, and status 4 gives hidden.
						mFormat.setEnabled(mCardStatusValue > -1 && mCardStatusValue < 3);
						mFormat.setVisible(mCardStatusValue > -1 && mCardStatusValue < 4);
					}
				}
			}
			
			@Override
			protected void onPreExecute() {
				// Hidden for the length of each round, until onPostExecute decides from the new
				// status.
				if (mFormat != null) {
					mFormat.setVisible(false);
				}
			}
			
			@Override
			protected void onProgressUpdate(final Integer... values) {
				if (!isVisible()) {
					return;
				}
				
				final int progress = values[0];
				String result;
				if (mFormat != null) {
					// A rate of -1 disables Format and shows the "not installed" text. Otherwise
					// the summary reads the formatting text plus the rate, for example " 55%".
					mFormat.setEnabled(progress > -1);
				}
				
				if ((progress == -1)) {
					result = getString(R.string.sdcard_not_installed);
				} else {
					result = getString(R.string.formatting) + " " + progress + "%";
				}
				
				if (mCardStatus != null) {
					mCardStatus.setSummary(result);
				}
			}
			
		}.execute(true);
	}
	
	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("device_id")) {
				mDeviceId = savedInstanceState.getString("device_id");
			}
			
			if (savedInstanceState.containsKey("serial_number")) {
				mSerialNumber = savedInstanceState.getString("serial_number");
			}
		}
		
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}
	
	@Override
	public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
		// Ignores transit and nextAnim. It takes its direction from LegacyPanelFragment's static
		// field and lasts DURATION.
		return MoveAnimation.create(LegacyPanelFragment.sNavAnimationDirection, enter, DURATION);
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		if (id == 0) {
			return new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
			                        new String[]{"name"}, null, null, null);
		}
		return new CursorLoader(getActivity(), Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), null, null, null, null);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.camera_settings_menu, menu);
	}

	@Override
	public void onCreatePreferences(@Nullable final Bundle savedInstanceState, @Nullable final String rootKey) {
		// A non-null rootKey (ARG_PREFERENCE_ROOT from a parent screen) makes that nested screen
		// the root of the tree. Preferences outside it are then not found, which is why every
		// field is null-checked.
		setPreferencesFromResource(R.xml.ezviz_camera_preferences, rootKey);
		mRootKey = rootKey;
	}

	@Override
	public void onDestroy() {
		// Stops the pool from accepting new tasks. Tasks already queued or running are not
		// cancelled by this call.
		mTaskExecutor.shutdown();
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor data) {
		configureChangeListeners(false);
		
		if (loader.getId() == 0) {
			if (data != null && data.moveToFirst()) {
				final String name = data.getString(data.getColumnIndex("name"));
				((AppCompatActivity)this.getActivity()).getSupportActionBar().setTitle(name);
				if (mCameraName != null) {
					mCameraName.setSummary(name);
					mCameraName.setText(name);
				}
			}
		} else {
			if (data != null && data.moveToFirst()) {
				mOnline = data.getInt(data.getColumnIndex("online")) == 1;
				mPrivacyStatus = data.getInt(data.getColumnIndex("sleep_mode")) == 1;
				mBrand = data.getString(data.getColumnIndex("brand"));
				mSerialNumber = data.getString(data.getColumnIndex("serial_number"));
				mVerifyCode = data.getString(data.getColumnIndex("key_code"));
				final boolean updateAvailable = data.getInt(data.getColumnIndex("update_available")) == 1;
				mCardStatusValue = data.getInt(data.getColumnIndex("sdcard_status"));
				// Only status 1, 2 or 4 counts as a card problem. For example, 0 gives no dot, 4
				// gives a dot, and -1 (checking) gives no dot.
				final boolean sdcardProblem = mCardStatusValue == 1 || mCardStatusValue == 2 || mCardStatusValue == 4;
				if (mMicrophone != null) {
					final boolean microphoneChecked = data.getInt(data.getColumnIndex("microphone")) == 1;
					mMicrophone.setChecked(microphoneChecked);
				}
				
				if (mStatusLight != null) {
					final boolean statusLightChecked = data.getInt(data.getColumnIndex("status_light")) == 1;
					mStatusLight.setChecked(statusLightChecked);
				}
				
				if (mIRLight != null) {
					final boolean irLightChecked = data.getInt(data.getColumnIndex("ir_light")) == 1;
					mIRLight.setChecked(irLightChecked);
				}

				if (mMotionDetect != null) {
					final boolean motionDetectChecked = data.getInt(data.getColumnIndex("detect_enabled")) == 1;
					mMotionDetect.setChecked(motionDetectChecked);
				}
				
				if (mNotifSound != null) {
					final int notifSoundValue = data.getInt(data.getColumnIndex("alarm_sound_mode"));
					final String[] notifSoundEntries = getResources().getStringArray(R.array.camera_sound_mode_entries);
					// The stored mode is both an index into the entries array and the list value.
					// For example, mode 1 shows entries[1] and selects value "1".
					mNotifSound.setSummary(notifSoundEntries[notifSoundValue]);
					mNotifSound.setValue(String.valueOf(notifSoundValue));
				}
				
				mHardwareIdValue = data.getString(data.getColumnIndex("hardware_id"));
				mFirmwareValue = data.getString(data.getColumnIndex("firmware_version"));
				// Doorbell status comes from the hardware id. It controls the chime screen, when
				// motion sensitivity is shown, and which detection-area activity opens.
				mIsDoorbell = CameraUtils.isDoorbell(mHardwareIdValue);
				final int chimeMode = data.getInt(data.getColumnIndex("chime_mode"));
				mChimeDurationValue = data.getInt(data.getColumnIndex("chime_duration"));
				
				if (mChimeMode != null) {
					mChimeMode.setVisible(mIsDoorbell);
					if (mIsDoorbell) {
						final String[] chimeModeEntries = getResources().getStringArray(R.array.camera_chime_entries);
						// Mode 2 uses a formatted summary that includes the duration. Other modes
						// index the entries array directly; for example, mode 3 shows entries[3].
						if (chimeMode == 2) {
							final String summary = getString(R.string.pref_camera_chime_mode_electronic_summary, mChimeDurationValue);
							mChimeMode.setSummary(summary);
						} else {
							mChimeMode.setSummary(chimeModeEntries[chimeMode]);
						}
					}
				}
				
				if (mChimeMechanical != null) {
					// The three radio buttons map to modes 1, 2 and 3. A mode of 0 leaves all of
					// them unchecked.
					mChimeMechanical.setChecked(chimeMode == 1);
				}
				
				if (mChimeElectronic != null) {
					mChimeElectronic.setChecked(chimeMode == 2);
				}
				
				if (mChimeDuration != null) {
					mChimeDuration.setValue(mChimeDurationValue);
				}
				
				if (mChimeNone != null) {
					mChimeNone.setChecked(chimeMode == 3);
				}

				final boolean isAlulaCam = CameraUtils.isAlulaCam(mHardwareIdValue);
				final boolean hasCustomFw = CameraUtils.hasCustomFirmware(mFirmwareValue);
				if (mReboot != null) {
					// Reboot is offered only on hardware that CameraUtils reports as an Alula
					// camera running custom firmware.
					mReboot.setVisible(isAlulaCam && hasCustomFw);
				}

				if (mPirRange != null) {
					// The PIR range is shown only for doorbells that are also Alula cameras with
					// custom firmware. Everywhere else it stays hidden.
					if ((mIsDoorbell && isAlulaCam) && hasCustomFw) {
						final int pirRangeValue = data.getInt(data.getColumnIndex("pir_range"));
						// A stored range of 0 keeps the previous summary. A range n shows
						// entries[n - 1], so 2 shows entries[1].
						if (pirRangeValue > 0) {
							final String[] pirRangeEntries = getResources().getStringArray(R.array.camera_pir_range_entries);
							mPirRange.setSummary(pirRangeEntries[pirRangeValue - 1]);
						}
						mPirRange.setValue(String.valueOf(pirRangeValue));
						mPirRange.setVisible(true);
					} else {
						mPirRange.setVisible(false);
					}
				}
				
				if (mMotionSensitivity != null) {
					final int valueMs = data.getInt(data.getColumnIndex("detect_sensitivity"));
					mMotionSensitivity.setValue(valueMs);
					
					// Doorbells show sensitivity only with Alula hardware and custom firmware.
					// Every other camera always shows it.
					if (mIsDoorbell) {
						if (isAlulaCam && hasCustomFw) {
							mMotionSensitivity.setVisible(true);
						} else {
							mMotionSensitivity.setVisible(false);
						}
					} else {
						mMotionSensitivity.setVisible(true);
					}
				}
				
				if (mMotionDetectArea != null) {
					mMotionDetectArea.setVisible(CameraUtils.supportsDetectionArea(mHardwareIdValue));
				}

				if (mTimezone != null) {
					// Entries and values are the same raw zone IDs, so the chosen value is the ID
					// that setTimezone sends.
					mTimezone.setEntries(mTimzoneIds);
					mTimezone.setEntryValues(mTimzoneIds);
					mTimezone.setDefaultValue(TimeZone.getDefault().getID());
					mTimezoneId = data.getString(data.getColumnIndex("timezone_id"));
					// Two trailing spaces: the image span replaces the last one, and the first
					// leaves a gap between title and dot.
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_timezone) + "  ");
					// With no zone stored, the title gets a dot and the summary asks to set it.
					// Otherwise the summary shows the zone's long display name.
					if (TextUtils.isEmpty(mTimezoneId)) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() -1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						mTimezone.setSummary(R.string.tap_here_to_set);
					} else {
						final TimeZone tz = TimeZone.getTimeZone(mTimezoneId);
						// The daylight name is used only if the zone observes daylight time and
						// the current moment falls inside it.
						final boolean isDaylightTime = tz.useDaylightTime() && tz.inDaylightTime(new Date());
						mTimezone.setSummary(tz.getDisplayName(isDaylightTime, TimeZone.LONG));
						mTimezone.setValue(mTimezoneId);
					}
					mTimezone.setTitle(ss);
				}

				if (mTimeFormat != null) {
					final int timeFormatValue = data.getInt(data.getColumnIndex("time_format"));
					final String[] timeFormatEntries = getResources().getStringArray(R.array.camera_time_format_entries);
					// The stored time_format is an index into camera_time_format_entries and the
					// list value.
					mTimeFormat.setSummary(timeFormatEntries[timeFormatValue]);
					mTimeFormat.setValue(String.valueOf(timeFormatValue));
				}
				
				if (mTimeSettings != null) {
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_time_settings_title) + "  ");
					if (TextUtils.isEmpty(mTimezoneId)) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mTimeSettings.setTitle(ss);
				}
				
				if (mStorageSettings != null) {
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_storage_settings_title) + "  ");
					if (sdcardProblem) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mStorageSettings.setTitle(ss);
				}
				
				if (mCameraInfo != null) {
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_info_title) + "  ");
					if (updateAvailable) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mCameraInfo.setTitle(ss);
				}
				
				if (mCardStatus != null) {
					// -1 shows "checking". 3 is skipped so the formatting percentage from
					// monitorFormat is not overwritten. Any other status indexes
					// camera_sdcard_status; for example, 4 shows entries[4].
					if (mCardStatusValue == -1) {
						mCardStatus.setSummary(R.string.checking_sdcard);
					} else if (mCardStatusValue != 3) {
						final String[] cardStatusEntries = getResources().getStringArray(R.array.camera_sdcard_status);
						mCardStatus.setSummary(cardStatusEntries[mCardStatusValue]);
					}
					
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_card_status) + "  ");
					if (sdcardProblem) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mCardStatus.setTitle(ss);
				}
				
				if (mFormat != null) {
					// The same 0-to-2 enabled rule as monitorFormat. Visibility is left to
					// monitorFormat.
					mFormat.setEnabled(mCardStatusValue > -1 && mCardStatusValue < 3);
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_format_card) + "  ");
					if (sdcardProblem) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mFormat.setTitle(ss);
				}
				
				if (mPrivacy != null) {
					mPrivacy.setChecked(mPrivacyStatus);
					// Privacy mode is hidden for doorbells. onViewCreated hid the switch until
					// this row arrived.
					mPrivacy.setVisible(!CameraUtils.isDoorbell(mHardwareIdValue));
				}
				
				if (mModel != null) {
					mModel.setSummary(data.getString(data.getColumnIndex("model")));
				}
				
				if (mSN != null) {
					mSN.setSummary(mSerialNumber);
				}
				
				if (mHardwareId != null) {
					// The hardware-id row is hidden when the id is empty or null.
					mHardwareId.setVisible(!TextUtils.isEmpty(mHardwareIdValue));
					mHardwareId.setSummary(mHardwareIdValue);
				}
				
				if (mFirmware != null) {
					mFirmware.setSummary(mFirmwareValue);
				}
				
				if (mFirmwareUpdate != null) {
					final SpannableString ss = new SpannableString(getString(R.string.pref_camera_firmware_update_title) + "  ");
					if (updateAvailable) {
						final ImageSpan span = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, ImageSpan.ALIGN_BASELINE);
						ss.setSpan(span, ss.length() - 1, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
					mFirmwareUpdate.setTitle(ss);
				}
				
				if (mAutoFirmware != null) {
					final boolean autoUpdate = data.getInt(data.getColumnIndex("auto_update")) == 1;
					mAutoFirmware.setChecked(autoUpdate);
				}
			}
		}
		
		// Listeners are reattached only after every value is in place.
		configureChangeListeners(true);
	}
	
	@Override
	public void onLoaderReset(@NonNull final Loader<Cursor> loader) {}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Removing a camera is blocked in demo mode. Otherwise a confirm dialog must be accepted
		// before removeCamera runs.
		final int itemId = item.getItemId();
		if (itemId == R.id.remove_camera) {
			if (App.sDemoMode) {
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}
			
			showDeleteConfirmDialog();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		final String prefKey = preference.getKey();
		if (!prefKey.equals("camera_privacy") && !checkOnlineAndNotPrivate()) {
			return false;
		}

		if (prefKey.equals("camera_name")) {
			renameCamera((String)newValue);
		} else if (prefKey.equals("camera_microphone")) {
			enableMicroPhone((Boolean)newValue);
		} else if (prefKey.equals("status_light")) {
			enableStatusLight((Boolean)newValue);
		} else if (prefKey.equals("ir_light")) {
			enableIRLight((Boolean)newValue);
		} else if (prefKey.equals("chime_mechanical")) {
			// Checking one chime radio button unchecks the other two and sends its mode with the
			// stored duration. Unchecking sends nothing.
			if ((Boolean)newValue) {
				mChimeElectronic.setChecked(false);
				mChimeNone.setChecked(false);
				adjustDoorbellChime(1, mChimeDurationValue);
			}
		} else if (prefKey.equals("chime_electronic")) {
			if ((Boolean)newValue) {
				mChimeMechanical.setChecked(false);
				mChimeNone.setChecked(false);
				adjustDoorbellChime(2, mChimeDurationValue);
			}
		} else if (prefKey.equals("chime_electronic_duration")) {
			// A new duration is always sent with mode 2.
			adjustDoorbellChime(2, (Integer)newValue);
		} else if (prefKey.equals("chime_none")) {
			if ((Boolean)newValue) {
				mChimeMechanical.setChecked(false);
				mChimeElectronic.setChecked(false);
				adjustDoorbellChime(3, mChimeDurationValue);
			}
		} else if (prefKey.equals("motion_detect")) {
			enableMotionDetection((Boolean)newValue);
		} else if (prefKey.equals("notification_sound")) {
			// The list value is a string and is parsed here. A value that is not a number would
			// throw.
			adjustNotifSound(Integer.parseInt(((String)newValue)));
		} else if (prefKey.equals("motion_detection_sensitivity")) {
			adjustMotionSensitivity((Integer)newValue);
		} else if (prefKey.equals("pir_range")) {
			adjustPirRange(Integer.parseInt(((String)newValue)));
		} else if (prefKey.equals("camera_privacy")) {
			enablePrivacyMode((Boolean)newValue);
		} else if (prefKey.equals("timezone")) {
			setTimezone((String)newValue);
		} else if (prefKey.equals("time_format")) {
			setTimeFormat(Integer.parseInt(((String)newValue)));
		} else if (prefKey.equals("auto_update")) {
			// Auto-update is only stored locally; no camera request is sent.
			final ContentValues values = new ContentValues();
			values.put("auto_update", (Boolean)newValue);
			mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
		}

		return true;
	}
	
	@Override
	public boolean onPreferenceTreeClick(final Preference preference) {
		String prefKey = preference.getKey();
		if (!prefKey.equals("motion_detection_settings")
				&& !prefKey.equals("notification_sound")
				&& !prefKey.equals("time_settings")
				&& !prefKey.equals("camera_info")
				&& !prefKey.equals("timezone")
				&& !prefKey.equals("time_format")
				&& !prefKey.equals("pir_range")
				&& !prefKey.equals("model_name")
				&& !prefKey.equals("serial_number")
				&& !prefKey.equals("hardware_id")
				&& !prefKey.equals("firmware_version")
				&& !prefKey.equals("camera_name")
				&& !prefKey.equals("camera_privacy")
				&& !checkOnlineAndNotPrivate()) {
			return true;
		}
		
		if (App.sDemoMode && (prefKey.equals("storage_settings") || prefKey.equals("wifi_network") || prefKey.equals("format") || prefKey.equals("firmware_update"))) {
			StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
			return true;
		}
		
		if (prefKey.equals("wifi_network")) {
			final Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
			// Same format as the camera's QR code: brand, serial number and verify code separated by '\r'
			intent.putExtra("qr_string", mBrand + "\r" + mSerialNumber + "\r" + mVerifyCode);
			// Opens setup with do_provision set to false.
			intent.putExtra("do_provision", false);
			startActivity(intent);
		} else if (prefKey.equals("reboot")) {
			rebootCamera();
		} else if (prefKey.equals("push_notification_settings")) {
			goToNotificationSettings(mDeviceId);
		} else if (prefKey.equals("motion_detection_settings")
				|| prefKey.equals("time_settings")
				|| prefKey.equals("storage_settings")
				|| prefKey.equals("camera_info")
				|| prefKey.equals("chime_mode_settings")) {
			// Creates a new instance of this fragment for the nested screen. The id and serial are
			// set through setters because the new instance starts with empty fields and its
			// loaders need the id. The root key passed in the arguments reaches
			// onCreatePreferences. The back-stack entry named by the key lets Back return to this
			// screen.
			EzVizSettingsFragment fragment = new EzVizSettingsFragment();
			fragment.setDeviceId(mDeviceId);
			fragment.setSerialNumber(mSerialNumber);
			Bundle extras = new Bundle();
			extras.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, prefKey);
			fragment.setArguments(extras);
			FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			ft.replace(R.id.content_detail, fragment, prefKey);
			ft.addToBackStack(prefKey);
			ft.commit();
			return true;
		} else if (prefKey.equals("motion_detection_area")) {
			Intent intent;
			if (mIsDoorbell) {
				// && binds before ||, so the rectangular editor opens for Alula cameras with
				// custom firmware or for new doorbells. Other doorbells get the radial one, and
				// non-doorbells always get the rectangular one.
				if (CameraUtils.isAlulaCam(mHardwareIdValue) && CameraUtils.hasCustomFirmware(mFirmwareValue) || CameraUtils.isNewDoorbell(mHardwareIdValue)) {
					intent = new Intent(getActivity(), RectangularMotionDetectAreaActivity.class);
				} else {
					intent = new Intent(getActivity(), RadialMotionDetectAreaActivity.class);
				}
			} else {
				intent = new Intent(getActivity(), RectangularMotionDetectAreaActivity.class);
			}
			
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			intent.putExtra("hardwareId", mHardwareIdValue);
			startActivity(intent);
		} else if (prefKey.equals("format")) {
			showFormatConfirmDialog();
		} else if (prefKey.equals("firmware_update")) {
			showFirmwareUpdateConfirmDialog();
		}
		
		return false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (TextUtils.isEmpty(mRootKey)) {
			mActionBar.setSubtitle(R.string.action_settings);
		} else {
			final Preference pref = findPreference(mRootKey);
			mActionBar.setSubtitle(pref.getTitle());
		}
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		outState.putString("device_id", mDeviceId);
		outState.putString("serial_number", mSerialNumber);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		// Dismisses any open confirm dialog when the fragment stops and drops the reference to it.
		if (mAlert != null) {
			mAlert.dismiss();
			mAlert = null;
		}

		super.onStop();
	}
	
	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		sFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		mActionBar = ((AppCompatActivity)this.getActivity()).getSupportActionBar();
		mResolver = getActivity().getContentResolver();
		mCameraName = findPreference("camera_name");
		mMicrophone = findPreference("camera_microphone");
		mStatusLight = findPreference("status_light");
		if (mStatusLight != null) {
			mStatusLight.setVisible(false);
		}
		
		mIRLight = findPreference("ir_light");
		mChimeMode = findPreference("chime_mode_settings");
		mChimeMechanical = findPreference("chime_mechanical");
		mChimeElectronic = findPreference("chime_electronic");
		mChimeDuration = findPreference("chime_electronic_duration");
		mChimeNone = findPreference("chime_none");
		mMotionDetect = findPreference("motion_detect");
		mNotifSound = findPreference("notification_sound");
		mPirRange = findPreference("pir_range");
		if (mPirRange != null) {
			mPirRange.setVisible(false);
		}
		
		mMotionSensitivity = findPreference("motion_detection_sensitivity");
		mMotionDetectArea = findPreference("motion_detection_area");
		mReboot = findPreference("reboot");
		mTimeSettings = findPreference("time_settings");
		mTimezone = findPreference("timezone");
		mTimeFormat = findPreference("time_format");
		mStorageSettings = findPreference("storage_settings");
		mCameraInfo = findPreference("camera_info");
		mCardStatus = findPreference("card_status");
		mFormat = findPreference("format");
		if (mFormat != null) {
			// Stays disabled until loaded or polled status shows a usable card (0 to 2).
			mFormat.setEnabled(false);
		}
		
		mPrivacy = findPreference("camera_privacy");
		if (mPrivacy != null) {
			mPrivacy.setVisible(false);
		}

		mModel = findPreference("model_name");
		mSN = findPreference("serial_number");
		mHardwareId = findPreference("hardware_id");
		mFirmware = findPreference("firmware_version");
		mAutoFirmware = findPreference("auto_update");
		if (mAutoFirmware != null) {
			mAutoFirmware.setVisible(false);
		}
		
		mFirmwareUpdate = findPreference("firmware_update");
		if (mFirmwareUpdate != null) {
			mFirmwareUpdate.setVisible(false);
		}
		
		// Loader 0 reads the name; loader 1 reads the camera row.
		LoaderManager.getInstance(this).initLoader(0, null, this);
		LoaderManager.getInstance(this).initLoader(1, null, this);
		
		if (!TextUtils.isEmpty(mRootKey)) {
			if (mRootKey.equals("camera_info")) {
				// The info screen checks the firmware each time its view is created.
				checkForFirmwareUpdate();
			} else if (mRootKey.equals("storage_settings")) {
				// The storage screen starts polling and stores -1, so onLoadFinished shows
				// "checking". The poll sleeps 7.5 seconds before its first write, so the -1 is in
				// place first.
				monitorFormat();
				final ContentValues values = new ContentValues();
				values.put("sdcard_status", -1);
				mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
			}
		}
	}
	
	/**
	 * Shows a snackbar, then sends the reboot request. On success it marks the row offline, which
	 * makes checkOnlineAndNotPrivate refuse changes once the row reloads. In demo mode it returns
	 * true without writing.
	 */
	private void rebootCamera() {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.reboot(mDeviceId);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("online", false);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}

				return result;
			}

			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.reboot_camera_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
			@Override
			protected void onPreExecute() {
				StyledSnackbar.make(getView(), R.string.rebooting_camera, 0).show();
			}

		}.execute(true);
	}
	
	/**
	 * There is no demo check here; onOptionsItemSelected blocks demo mode. When unregistering
	 * succeeds, it deletes the camera's notification channel and device row, logs an analytics
	 * event with the device, dealer and user ids, and finishes the host activity. A failure only
	 * shows a snackbar.
	 */
	private void removeCamera() {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		// Obtained on the UI thread while the activity is attached, then used from the pool
		// thread.
		final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				final Context appContext = getActivity().getApplicationContext();
				final Boolean result = CameraRequest.unregister(appContext, mDeviceId);
				if (result) {
					NotificationUtils.deleteChannel(appContext, mDeviceId);
					
					mResolver.delete(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), null, null);
					final Bundle bundle = new Bundle();
					bundle.putString("accountId", "example_account");
					bundle.putString("deviceId", mDeviceId);
					if (App.sSelf != null) {
						bundle.putString("dealerId", App.sSelf.getDealerId());
						bundle.putString("userId", App.sSelf.getUserId());
					}
					analytics.logEvent("camera_removed", bundle);
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (result) {
					// Finishes the activity whenever it is still attached, even if the fragment is
					// no longer visible.
					if (isVisible() || getActivity() != null) {
						getActivity().finish();
					}
				} else if (isVisible()) {
					StyledSnackbar.make(getView(), R.string.delete_camera_failed, 0).show();
				}
			}

			@Override
			protected void onPreExecute() {
				StyledSnackbar.make(getView(), R.string.deleting_camera, 0).show();
			}

		}.execute(true);
	}
	
	/**
	 * The rename must succeed in two places: first through AlulaRequest, then through the EZ SDK.
	 * On success it writes the name to both rows and recreates the notification channel under the
	 * new name. On failure it reloads loader 0, not loader 1, because only the name is affected.
	 */
	private void renameCamera(final String name) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Context appContext = getActivity().getApplicationContext();
				Boolean result = AlulaRequest.renameDevice(mDeviceId, name);
				if (result) {
					try {
						result = EZGlobalSDK.getInstance().setDeviceName(mSerialNumber, name);
					} catch (final BaseException e) {
						e.printStackTrace();
						result = false;
					}
				}

				if (result) {
					final ContentValues values = new ContentValues();
					values.put("name", name);
					mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);
					
					values.clear();
					values.put("name", name);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
					
					// When this screen's tree has no hardware-id preference, the rows are updated
					// but the channel is not touched.
					if (mHardwareId == null) {
						return true;
					}
					
					final String channelGroupId;
					final int importance;
					// Reads the hardware id from the preference summary, which onLoadFinished set
					// from the row.
					if (CameraUtils.isDoorbell(mHardwareId.getSummary().toString())) {
						channelGroupId = getString(R.string.notif_channel_group_id_doorbell);
						importance = NotificationManagerCompat.IMPORTANCE_MAX;
					} else {
						channelGroupId = getString(R.string.notif_channel_group_id_video);
						importance = NotificationManagerCompat.IMPORTANCE_DEFAULT;
					}
					
					// The channel id is the device id, and the new camera name becomes the channel
					// name. Doorbells get maximum importance in the doorbell group; other cameras
					// get default importance in the video group.
					NotificationUtils.createChannel(appContext, channelGroupId, mDeviceId, name, importance);
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.rename_camera_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(0, null, EzVizSettingsFragment.this);
				}
			}

			@Override
			protected void onPreExecute() {
				// Demo mode skips the network call, so no "renaming" message is shown.
				if (!App.sDemoMode) {
					StyledSnackbar.make(getView(), R.string.renaming_camera, 0).show();
				}
			}
			
		}.execute(true);
	}
	
	/**
	 * Must be called before the fragment's view is created, because the loaders and every URI use
	 * the id.
	 */
	public void setDeviceId(final String id) {
		this.mDeviceId = id;
	}

	public void setSerialNumber(final String serial) {
		this.mSerialNumber = serial;
	}
	
	/**
	 * Shows a snackbar first. It stores time_format only after the camera accepts the change and
	 * reloads loader 1 on failure.
	 */
	private void setTimeFormat(final int timeFormat) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.setTimeFormat(mDeviceId, timeFormat);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("time_format", timeFormat);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
				}

				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_time_settings_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
			@Override
			protected void onPreExecute() {
				StyledSnackbar.make(getView(), R.string.adjusting_time_settings, 0).show();
			}
			
		}.execute(true);
	}
	
	/**
	 * Once the camera accepts the zone, it stores timezone_id in the cameras row, sends the zone
	 * to the backend through AlulaRequest and stores it as timezone in the devices row. The
	 * backend call's result does not affect the returned result.
	 */
	private void setTimezone(final String timezone) {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				if (App.sDemoMode) {
					return true;
				}
				
				final Boolean result = CameraRequest.setTimezone(mDeviceId, timezone);
				if (result) {
					final ContentValues values = new ContentValues();
					values.put("timezone_id", timezone);
					mResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId), values, null, null);
					AlulaRequest.updateDeviceTimezone(mDeviceId, timezone);
					
					values.clear();
					values.put("timezone", timezone);
					mResolver.update(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), values, null, null);
				}

				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.adjust_time_settings_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
			@Override
			protected void onPreExecute() {
				StyledSnackbar.make(getView(), R.string.adjusting_time_settings, 0).show();
			}
			
		}.execute(true);
	}

	/**
	 * The dialog cannot be cancelled by tapping outside it; only its buttons close it. It is kept
	 * in mAlert so onStop can dismiss it.
	 */
	private void showDeleteConfirmDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_remove_camera_title);
		builder.setMessage(R.string.dialog_remove_camera_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_remove_camera_btn, (dialog, which) -> removeCamera());
		mAlert = builder.create();
		mAlert.show();
	}
	
	/**
	 * Adds the upgrade description from the last version check after a blank line. Confirming
	 * hides the update item before the request starts.
	 */
	private void showFirmwareUpdateConfirmDialog() {
		String message = getString(R.string.dialog_update_firmware_confirm_message);
		if (!TextUtils.isEmpty(mFwUpdateDetails)) {
			message += ("\n\n" + mFwUpdateDetails);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_update_firmware_confirm_title);
		builder.setMessage(message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.update_firmware, (dialog, which) -> {
			mFirmwareUpdate.setVisible(false);
			updateFirmware();
		});
		mAlert = builder.create();
		mAlert.show();
	}
	
	/**
	 * Only the positive button starts formatSDCard.
	 */
	private void showFormatConfirmDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_format_confirm_title);
		builder.setMessage(R.string.dialog_format_confirm_message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.pref_camera_format_card, (dialog, which) -> formatSDCard());
		mAlert = builder.create();
		mAlert.show();
	}
	
	/**
	 * There is no demo check here; demo mode is blocked in onPreferenceTreeClick. When the request
	 * succeeds, progress polling is started from the pool thread. On failure it shows a snackbar
	 * and reloads the row.
	 */
	private void updateFirmware() {
		if (!App.isConnected(getActivity())) {
			StyledSnackbar.make(getView(), R.string.toast_no_network, 0).show();
			return;
		}
		
		new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
			@Override
			protected Boolean doInBackground(final Void... params) {
				final Boolean result = CameraRequest.updateFirmware(mDeviceId);
				if (result) {
					monitorFirmwareUpdate();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(final Boolean result) {
				if (!result && isVisible()) {
					StyledSnackbar.make(getView(), R.string.updating_firmware_failed, 0).show();
					LoaderManager.getInstance(EzVizSettingsFragment.this).restartLoader(1, null, EzVizSettingsFragment.this);
				}
			}
			
			@Override
			protected void onPreExecute() {
				StyledSnackbar.make(getView(), R.string.updating_firmware, 0).show();
			}
			
		}.execute(true);
	}

}
