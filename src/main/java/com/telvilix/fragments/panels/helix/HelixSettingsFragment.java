/*
 * Builds and drives the settings screen for one panel, identified by mDeviceId, on top of the
 * LegacySettingsFragment preference handling. onViewCreated reads feature and resource flags,
 * looks up each preference, leaves most actions disabled, and restarts loaders 1 and 2.
 * onLoadFinished fills in titles, summaries and visibility from the device, panel and open-zone
 * rows, and calls configureButtons, which enables actions only while the best communication path
 * is connected and the device reports online. Taps and changes are checked against demo mode and
 * master-user rights, then confirmed in dialogs whose handlers send requests through
 * CommPathChooser. Choosing a location through Places autocomplete saves the coordinates locally,
 * sends them to the panel, and updates the address and timezone in the background.
 */
package com.telvilix.fragments.panels.helix;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreference;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponents;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.ZoneEnrollActivity;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixSceneActionsTable;
import com.telvilix.content.HelixSceneTriggersTable;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.fragments.panels.LegacySettingsFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.SharedWebSocket;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.HelixUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Settings fragment for one panel. It is also reused for the ha_info sub-screen by passing that
 * key as the preference root.
 */
public class HelixSettingsFragment extends LegacySettingsFragment
{
	private static final String TAG = "HelixSettingsFragment";

	/**
	 * Links the autocomplete launch in onPreferenceTreeClick to its result in onActivityResult, so
	 * both must use this same value.
	 */
	private static final int AUTOCOMPLETE_REQUEST_CODE = 100;

	/**
	 * Z-Wave network flags copied from loader 1's row. They decide both whether the learn
	 * preference is visible and which options showLearnOptions offers, so the dialog reflects the
	 * last loaded row.
	 */
	private boolean mIsPrime;
	private boolean mIsSUC;
	private boolean mNoNodes;
	/**
	 * True when loader 2 returned at least one open zone. Reset sensors is enabled only while this
	 * is true.
	 */
	private boolean mOpenSensors;
	private boolean mOtherNet;
	/**
	 * Visibility flags computed once in onViewCreated from features and resource booleans, then
	 * reused by the loader callbacks and initView.
	 */
	private boolean mShowHA;
	private boolean mShowResets;
	private boolean mShowScenes;
	private boolean mShowUnitsChange;
	/**
	 * Buttons of whichever reset dialog is showing, captured in that dialog's show listener so
	 * that configureButtons can enable or disable them when connectivity changes.
	 */
	private Button mButton1;
	private Button mButton2;
	private HelixUser mHelixUser;
	private Preference mAddZone;
	private Preference mHAInfo;
	private Preference mLearn;
	private Preference mOptimizeZwave;
	private Preference mPanelLocation;
	private Preference mResetSensors;
	private Preference mResetZwave;
	private Preference mS2Dsk;
	private Preference mResetPanel;
	private SwitchPreference mOnDisarm;
	private ListPreference mTempUnits;

	@Override
	protected void configureButtons(boolean pagerOnline)
	{
		super.configureButtons(pagerOnline);

		// The Z-Wave reset, optimize and learn checks below use this freshly read home automation
		// flag, a local variable.
		boolean mShowHA = Features.getInstance().showHomeAutomation(mDeviceId);

		//disable auth on disarm if not connected or not allowed to change it
		if (mOnDisarm != null)
		{
			// Enabled only when online, when security features are shown, and when the setting is
			// either not inherited or the user is the account owner.
			mOnDisarm.setEnabled(pagerOnline && Features.getInstance().showSecurity(mDeviceId) && (!Persistence.isInherited("validate_on_disarm") || mAccountUser.isAccountOwner()));
		}

		if (mResetPanel != null)
		{
			mResetPanel.setEnabled(pagerOnline);
		}

		// Loader 2 may finish after this call, so its branch in onLoadFinished recomputes this
		// enabled state by itself.
		if (mResetSensors != null)
		{
			// only enable if there are open sensors
			mResetSensors.setEnabled(pagerOnline && mOpenSensors);
		}

		if (mResetZwave != null)
		{
			mResetZwave.setEnabled(pagerOnline && mShowHA);
		}

		if (mOptimizeZwave != null)
		{
			mOptimizeZwave.setEnabled(pagerOnline && mShowHA);
		}

		if (mPanelLocation != null)
		{
			// The location can be edited only when scenes are shown, matching the visibility rule
			// in onLoadFinished.
			mPanelLocation.setEnabled(pagerOnline && mShowScenes);
		}

		if (mLearn != null)
		{
			mLearn.setEnabled(pagerOnline && mShowHA);
		}

		if (mAddZone != null)
		{
			mAddZone.setEnabled(pagerOnline);
		}

		if (mButton1 != null)
		{
			mButton1.setEnabled(pagerOnline);
		}

		if (mButton2 != null)
		{
			mButton2.setEnabled(pagerOnline);
		}
	}

	/**
	 * Counts this device's scene rows by selecting only ids. Returns 0 when the provider gives
	 * back no cursor. The query runs synchronously on the calling thread.
	 */
	private int getSceneCount()
	{
		int result = 0;
		Cursor cursor = getActivity().getContentResolver().query(HelixScenesTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey = ?", new String[]{mDeviceId}, null);
		if (cursor != null)
		{
			result = cursor.getCount();
			cursor.close();
		}
		return result;
	}

	@Override
	protected void initView()
	{
		super.initView();

		//set initial auth on disarm state
		if (mOnDisarm != null)
		{
			mOnDisarm.setChecked(Persistence.getValidateOnDisarm(getActivity()));
		}

		//update temp units list
		if (mTempUnits != null)
		{
			// Index 0 is Celsius and index 1 is Fahrenheit, matching the "0" and "1" values
			// handled in onPreferenceChange.
			if (Persistence.getUseCelsius(getActivity()))
			{
				mTempUnits.setValueIndex(0);
				mTempUnits.setSummary(R.string.celsius);
			}
			else
			{
				mTempUnits.setValueIndex(1);
				mTempUnits.setSummary(R.string.fahrenheit);
			}

			mTempUnits.setVisible(mShowScenes && mShowUnitsChange);
		}
	}

	/**
	 * A true value for reset_panel opens the soft-reset confirmation instead of the base handling.
	 * Every other key, and any false value, goes to the base class.
	 */
	@Override
	protected void maybeUpdateSetting(Preference preference, boolean value)
	{
		//handle preference and take appropriate action ie..display dialog and perform action or update in settings screen
		if (value)
		{
			if (preference.getKey().equals("reset_panel"))
			{
				showResetPanelConfirmDialog();
			}
			else
			{
				super.maybeUpdateSetting(preference, value);
			}
		}
		else
		{
			super.maybeUpdateSetting(preference, value);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Ignores cancelled pickers and results for other request codes. Only a completed
		// autocomplete result with coordinates goes on.
		if (resultCode == Activity.RESULT_OK && requestCode == AUTOCOMPLETE_REQUEST_CODE)
		{
			Place place = Autocomplete.getPlaceFromIntent(data);
			LatLng latLng = place.getLatLng();

			if (latLng != null)
			{
				// Truncates to six decimals toward negative infinity. For example, 37.1234567
				// becomes floor(37123456.7)/1E6 = 37.123456, and -122.4194159 becomes
				// -122419416/1E6 = -122.419416.
				double lat = Math.floor(latLng.latitude * 1E6) / 1E6;
				double lon = Math.floor(latLng.longitude * 1E6) / 1E6;

				// update local DB immediately (locally I mean in the app, not the webservice or the panel)
				ContentValues values = new ContentValues();
				// The local row is written before any mode or connection check, so the new
				// coordinates are kept even in demo mode or when the panel is unreachable.
				values.put("latitude", lat);
				values.put("longitude", lon);

				ContentResolver resolver = getActivity().getContentResolver();

				resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);

				if (App.sDemoMode)
				{
					StyledSnackbar.make(getView(), R.string.location_updated, 0).show();
				}
				else
				{
					// Without a connected path, nothing is sent to the panel, and the address and
					// timezone are left unchanged.
					if (CommPathChooser.getBestPath(mDeviceId).isConnected())
					{
						//update panel location
						CommPathChooser.getBestPath(mDeviceId).requestLocationUpdate(mDeviceId, lat, lon);
						// After sending the update, a read-back of the location is scheduled on
						// the shared executor 10000 ms later.
						StyledSnackbar.make(getView(), R.string.location_updated, 0).show();

						//request the location back from the panel after a delay to re-sync
						App.sScheduledExecutor.schedule(() -> SharedWebSocket.getInstance().requestLocation(mDeviceId), 10000L, TimeUnit.MILLISECONDS);

						// The address and timezone updates run only on this connected path, each
						// on the task executor.
						updateDeviceAddress(place.getAddressComponents());
						updateTimezoneAndOffset(resolver, lat, lon);
					}
					else
					{
						StyledSnackbar.make(getView(), R.string.not_connected_to_service, 0).show();
					}
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		Loader<Cursor> loader = null;

		// Loader ids: 0 is the device name and online flag, 1 is the panel row, and any other id
		// gets the open-zone query.
		if (id == 0)
		{
			loader = new CursorLoader(getActivity(), Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId), new String[]{"name", "online"}, null, null, null);
		}
		else if (id == 1)
		{
			loader = new CursorLoader(getActivity(), Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), new String[]{"zwave_installed", "latitude", "longitude", "firmware_version", "s2_dsk", "zwave_other_work", "zwave_no_nodes", "sub_panel_type", "zwave_suc", "zwave_primary"}, null, null, null);
		}
		else // 2
		{
			// The selection keeps only open zones, so any returned row means a sensor is open and
			// an empty cursor means none are.
			loader = new CursorLoader(getActivity(), Uri.withAppendedPath(HelixZonesTable.CONTENT_URI_DEVICE_ZONES, mDeviceId), new String[]{"open"}, "open = 1", null, null);
		}

		return loader;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.helix_preferences, rootKey);

		mRootKey = rootKey;
	}

	/**
	 * Dispatches on loader id. Each branch reads only the columns projected for that id in
	 * onCreateLoader.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		if (loader.getId() == 0)
		{
			if (data != null && data.moveToFirst())
			{
				// Without a row, the device counts as offline. Either way, the enabled states are
				// then recomputed from connection && online.
				mOnline = data.getInt(data.getColumnIndex("online")) == 1;
				mActionBar.setTitle(data.getString(data.getColumnIndex("name")));
				mPanelName = data.getString(data.getColumnIndex("name"));
			}
			else
			{
				mOnline = false;
			}

			configureButtons(CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline);
		}
		else if (loader.getId() == 1)
		{
			if (data != null && data.moveToFirst())
			{
				if (mPanelType != null)
				{
					// The summary comes from the sub_panel_type string mapped through
					// SubPanelType. The preference is shown only when security features are.
					SubPanelType subPanelType = SubPanelType.getFromValue(data.getString(data.getColumnIndex("sub_panel_type")));
					mPanelType.setSummary(subPanelType.getStringResourceId());
					mPanelType.setVisible(Features.getInstance().showSecurity(mDeviceId));
				}

				if (mPanelLocation != null)
				{
					mPanelLocation.setVisible(mShowScenes);

					String summary;
					double lat = data.getDouble(data.getColumnIndex("latitude"));
					double lon = data.getDouble(data.getColumnIndex("longitude"));

					// A zero coordinate or one outside ±85 latitude or ±180 longitude counts as
					// unset. For example, lat 0 or lat 86 shows the generic summary instead of the
					// numbers.
					if (lat == 0 || lon == 0 || lat < -85 || lat > 85 || lon < -180 || lon > 180)
					{
						summary = getString(R.string.pref_helix_location_summary);

						// display an icon to indicate this location setting is required by scenes
						if (mShowScenes && getSceneCount() > 0)
						{
							String requiredTitle = getString(R.string.pref_helix_location_title);
							// For a title "Location" (8 chars), the text becomes 10 chars, and the
							// icon span covers index 9 to 10. It replaces the last space and
							// leaves one space as a gap.
							SpannableString requiredText = new SpannableString(requiredTitle + "  "); // provide space for icon
							ImageSpan requiredImage = new ImageSpan(getActivity(), R.drawable.orange_circle_12dp, DynamicDrawableSpan.ALIGN_BASELINE);
							requiredText.setSpan(requiredImage, requiredText.length() - 1, requiredText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mPanelLocation.setTitle(requiredText);
						}
						else
						{
							mPanelLocation.setTitle(R.string.pref_helix_location_title);
						}
					}
					else
					{
						mPanelLocation.setTitle(R.string.pref_helix_location_title);
						summary = String.format(Locale.getDefault(), "%.6f, %.6f", lat, lon);
					}

					mPanelLocation.setSummary(summary);
				}

				if (mHAInfo != null)
				{
					// Home automation info is offered only to master users when home automation is
					// shown.
					mHAInfo.setVisible(mShowHA && mHelixUser.isMasterUser());
				}

				if (mResetZwave != null)
				{
					mResetZwave.setVisible(mShowHA && mShowResets);
				}

				if (mOptimizeZwave != null)
				{
					mOptimizeZwave.setVisible(mShowHA);
				}

				//learn visibility
				mIsPrime = data.getInt(data.getColumnIndex("zwave_primary")) == 1;
				mIsSUC = data.getInt(data.getColumnIndex("zwave_suc")) == 1;
				mNoNodes = data.getInt(data.getColumnIndex("zwave_no_nodes")) == 1;
				mOtherNet = data.getInt(data.getColumnIndex("zwave_other_work")) == 1;
				// Visible exactly when at least one of the three learn options in showLearnOptions
				// would be shown: not primary, primary with no nodes, or on another network and
				// not SUC.
				if (mLearn != null)
				{
					mLearn.setVisible(mShowHA && (!mIsPrime || (mIsPrime && mNoNodes) || (mOtherNet && !mIsSUC)));
				}

				//zwave s2
				if (mS2Dsk != null)
				{
					// The DSK is stored as a JSON array of byte values. If it is empty,
					// unparseable or an empty array, the preference is hidden.
					String s2Dsk = data.getString(data.getColumnIndex("s2_dsk"));
					if (!TextUtils.isEmpty(s2Dsk))
					{
						try
						{
							StringBuilder s2DskBuilder = new StringBuilder();

							final JSONArray dskArray = new JSONArray(s2Dsk);

							if (dskArray.length() > 0)
							{
								// each pair of bytes becomes one five digit decimal group
								for (byte i = 0; i < dskArray.length(); i += 2)
								{
									// Groups are joined with "-". Each pass handles bytes i and i
									// + 1.
									if (s2DskBuilder.length() > 0)
									{
										s2DskBuilder.append("-");
									}
									// Masking makes each byte unsigned. With an odd count, optInt
									// returns 0 for the missing index, so the last group pads with
									// a zero byte. For example, [0x12, 0x34] gives "1234" hex =
									// 4660, printed as "04660". The maximum of 65535 always fits
									// in five digits.
									String hexStr1 = String.format("%02X", ((byte) dskArray.optInt(i)) & 0xFF);
									String hexStr2 = String.format("%02X", ((byte) dskArray.optInt(i + 1)) & 0xFF);
									String summary = String.format(Locale.getDefault(), "%05d", Integer.parseInt(hexStr1 + hexStr2, 16));
									s2DskBuilder.append(summary);
								}

								String dskStr = s2DskBuilder.toString();
								// The first five-digit group is made bold and underlined. For
								// "04660-…", "04660" is emphasised.
								String[] firstSetStr = dskStr.split("-");
								final SpannableStringBuilder sb = new SpannableStringBuilder(s2DskBuilder);
								final StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
								final UnderlineSpan uss = new UnderlineSpan();
								sb.setSpan(bss, s2DskBuilder.indexOf(firstSetStr[0]), s2DskBuilder.indexOf(firstSetStr[0]) + firstSetStr[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								sb.setSpan(uss, s2DskBuilder.indexOf(firstSetStr[0]), s2DskBuilder.indexOf(firstSetStr[0]) + firstSetStr[0].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								mS2Dsk.setSummary(sb);
								mS2Dsk.setVisible(mShowHA);
							}
							else
							{
								mS2Dsk.setVisible(false);
							}
						}
						catch (JSONException e)
						{
							// Malformed JSON hides the DSK preference rather than showing a
							// partial value.
							e.printStackTrace();
							mS2Dsk.setVisible(false);
						}
					}
					else
					{
						mS2Dsk.setVisible(false);
					}
				}

				//panel firmware
				if (mFirmware != null)
				{
					// The firmware preference is hidden when no version is stored. Otherwise it
					// follows the scenes flag.
					String firmware = data.getString(data.getColumnIndex("firmware_version"));
					if (TextUtils.isEmpty(firmware))
					{
						mFirmware.setVisible(false);
					}
					else
					{
						mFirmware.setSummary(firmware);
						mFirmware.setVisible(mShowScenes);
					}
				}
			}
		}
		else if (loader.getId() == 2)
		{
			// Only the first row needs checking because the query already filters to open = 1. A
			// null cursor counts as no open sensors.
			mOpenSensors = data != null && data.moveToFirst() && data.getInt(data.getColumnIndex("open")) == 1;
			if (mResetSensors != null)
			{
				// Uses the same connected && online rule that configureButtons receives from
				// loader 0.
				mResetSensors.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline && mOpenSensors);
			}
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object value)
	{
		String key = preference.getKey();

		//get pin for on disarm
		if (key.equals("validate_on_disarm"))
		{
			// Turning the disarm check on or off first requires authentication: biometrics when
			// capable, otherwise a password dialog.
			if (mBiometricCapable)
			{
				useBiometrics(preference);
			}
			else
			{
				showPasswordDialog(preference, false);
			}

			// Returning false leaves the switch at its current state for now. The authentication
			// path decides whether it changes.
			return false;
		}
		else if (key.equals("temp_units"))
		{
			// "0" selects Celsius and "1" selects Fahrenheit. Any other value falls through to the
			// base class.
			if (((String) value).equals("0"))
			{
				mTempUnits.setSummary(R.string.celsius);
				Persistence.saveUseCelsius(getActivity(), true);

				if (App.sDemoMode)
				{
					return true;
				}

				// Saves locally first, then updates the account preference on the task executor.
				// Demo mode returns before this remote call.
				mTaskExecutor.execute(() ->
						AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), "use_celsius", String.valueOf(true), false));

				return true;
			}
			else if (((String) value).equals("1"))
			{
				mTempUnits.setSummary(R.string.fahrenheit);
				Persistence.saveUseCelsius(getActivity(), false);

				if (App.sDemoMode)
				{
					return true;
				}

				mTaskExecutor.execute(() ->
						AlulaRequest.updateAccountPreference(mAccountUser.getApiUserId(), "use_celsius", String.valueOf(false), false)
				);

				return true;
			}
		}

		return super.onPreferenceChange(preference, value);
	}

	@Override
	public boolean onPreferenceTreeClick(Preference preference)
	{
		String key = preference.getKey();

		// For the keys handled here, demo mode is checked first and then master-user rights, where
		// required. Each refusal shows a snackbar and still reports the click as handled.
		if (key.equals("reset_zwave"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}
			else if (!mHelixUser.isMasterUser())
			{
				StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, 0).show();
				return true;
			}

			showResetOptionsDialog();
		}
		else if (key.equals("add_a_zone"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}

			Intent intent = new Intent(getActivity(), ZoneEnrollActivity.class);
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			startActivity(intent);
		}
		else if (key.equals("ha_info"))
		{
			// inflate preferences
			HelixSettingsFragment fragment = new HelixSettingsFragment();
			// Opens a new instance of this fragment rooted at the ha_info preference screen for
			// the same device.
			fragment.setDeviceId(mDeviceId);
			Bundle args = new Bundle();
			args.putString(ARG_PREFERENCE_ROOT, key);
			fragment.setArguments(args);

			// navigate to preference fragment
			FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
			// The key serves as both the fragment tag and the back-stack name, so Back returns to
			// this screen.
			transaction.replace(R.id.main_frame, fragment, key);
			transaction.addToBackStack(key);
			transaction.commit();
		}
		else if (key.equals("optimize_zwave"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}
			else if (!mHelixUser.isMasterUser())
			{
				StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, 0).show();
				return true;
			}

			showConfirmOptimize();
		}
		else if (key.equals("reset_panel"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}
			else if (!mHelixUser.isMasterUser())
			{
				StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, 0).show();
				return true;
			}

			// Panel reset requires authentication before anything is sent. The reset_panel
			// preference is passed along so the result can be routed back to it.
			if (mBiometricCapable)
			{
				useBiometrics(mResetPanel);
			}
			else
			{
				showPasswordDialog(mResetPanel, false);
			}
		}
		else if (key.equals("reset_sensors"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}

			showSensorResetConfirm();
		}
		else if (key.equals("panel_location"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}

			if (!mHelixUser.isMasterUser())
			{
				StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, 0).show();
				return true;
			}

			// launch location picker activity
			List<Place.Field> fields = Arrays.asList(Place.Field.ADDRESS_COMPONENTS, Place.Field.LAT_LNG);
			// Only address components and coordinates are requested, and onActivityResult reads
			// exactly these two.
			Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.OVERLAY, fields).build(getActivity());
			startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
		}
		else if (key.equals("learn_zwave_network"))
		{
			if (App.sDemoMode)
			{
				StyledSnackbar.make(getView(), R.string.toast_not_available_in_demo, 0).show();
				return true;
			}
			else if (!mHelixUser.isMasterUser())
			{
				StyledSnackbar.make(getView(), R.string.toast_no_permission_to_change, 0).show();
				return true;
			}

			showLearnOptions();
		}
		else
		{
			return super.onPreferenceTreeClick(preference);
		}

		return true;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Places must be initialized before the autocomplete intent is built in
		// onPreferenceTreeClick. This check makes that happen once per process.
		if (!Places.isInitialized())
		{
			Places.initialize(getActivity(), "YOUR_PLACES_API_KEY");
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// These flags are computed before the preferences are looked up, because every visibility
		// rule below depends on them.
		mShowResets = getResources().getBoolean(R.bool.show_resets);
		mShowHA = Features.getInstance().showHomeAutomation(mDeviceId);
		boolean showSecurity = Features.getInstance().showSecurity(mDeviceId);
		// Scenes require the resource flag plus either security or home automation features.
		mShowScenes = getResources().getBoolean(R.bool.show_scenes) && (showSecurity || mShowHA);
		mShowUnitsChange = getResources().getBoolean(R.bool.show_units_change);
		mHelixUser = HelixUser.getUser(getActivity(), mDeviceId);
		DeviceType deviceType = DeviceType.determineDeviceType(getActivity(), mDeviceId);

		//initialize preferences and disable/enable accordingly
		mHAInfo = findPreference("ha_info");
		if (mHAInfo != null)
		{
			mHAInfo.setVisible(mShowHA && mHelixUser.isMasterUser());
		}

		// allow password entry when turning on auth on disarm if biometrics are not supported or enabled
		mOnDisarm = findPreference("validate_on_disarm");
		if (mOnDisarm != null)
		{
			mOnDisarm.setOnPreferenceChangeListener(this);
			// Action preferences start disabled. configureButtons enables them once loader 0
			// reports connectivity and online state.
			mOnDisarm.setEnabled(false);
			mOnDisarm.setVisible(showSecurity);
		}

		mResetPanel = findPreference("reset_panel");
		// connect plus panels get the panel reset wording, other devices the communicator wording
		if (mResetPanel != null)
		{
			mResetPanel.setEnabled(false);
			// Panel reset is shown only to master users when resets are enabled. Its wording
			// depends on whether the device is CONNECT_PLUS.
			mResetPanel.setVisible(mHelixUser.isMasterUser() && mShowResets);

			if (deviceType == DeviceType.CONNECT_PLUS)
			{
				mResetPanel.setTitle(R.string.pref_helix_reset_panel_title);
				mResetPanel.setSummary(R.string.pref_helix_reset_panel_summary);
			}
			else
			{
				mResetPanel.setTitle(R.string.pref_reset_communicator_title);
				mResetPanel.setSummary(R.string.pref_reset_communicator_summary);
			}
		}

		mResetSensors = findPreference("reset_sensors");
		if (mResetSensors != null)
		{
			mResetSensors.setEnabled(false);
			// Sensor reset appears only for BAT_CONNECT devices with resets and security shown.
			mResetSensors.setVisible(deviceType == DeviceType.BAT_CONNECT && mShowResets && showSecurity);
		}

		mResetZwave = findPreference("reset_zwave");
		if (mResetZwave != null)
		{
			mResetZwave.setEnabled(false);
			mResetZwave.setVisible(mShowHA);
		}

		mOptimizeZwave = findPreference("optimize_zwave");
		if (mOptimizeZwave != null)
		{
			mOptimizeZwave.setEnabled(false);
			mOptimizeZwave.setVisible(mShowHA);
		}

		mLearn = findPreference("learn_zwave_network");
		if (mLearn != null)
		{
			mLearn.setEnabled(false);
			mLearn.setVisible(mShowHA);
		}

		mS2Dsk = findPreference("zwave_s2_dsk");
		if (mS2Dsk != null)
		{
			mS2Dsk.setVisible(mShowHA);
		}

		// Zone enrollment needs the enroll_sensors resource flag and a CONNECT_PLUS device, and is
		// also gated on security.
		boolean enrollSensors = getResources().getBoolean(R.bool.enroll_sensors) && (deviceType == DeviceType.CONNECT_PLUS);

		mAddZone = findPreference("add_a_zone");
		if (mAddZone != null)
		{
			mAddZone.setVisible(enrollSensors && showSecurity);
		}

		mPanelLocation = findPreference("panel_location");
		if (mPanelLocation != null)
		{
			mPanelLocation.setEnabled(false);
		}

		//temperature units
		mTempUnits = findPreference("temp_units");
		if (mTempUnits != null)
		{
			mTempUnits.setOnPreferenceChangeListener(this);
			mTempUnits.setVisible(mShowScenes && mShowUnitsChange);
			mTempUnits.setEnabled(!Persistence.isInherited("use_celsius") || mAccountUser.isAccountOwner());
		}

		// restartLoader discards earlier results so the panel and zone rows are queried fresh.
		// Loader 0 is not started by this method.
		LoaderManager.getInstance(this).restartLoader(1, null, this);
		LoaderManager.getInstance(this).restartLoader(2, null, this);
	}

	/**
	 * Confirms before sending a Z-Wave network optimize request over the best path.
	 */
	private void showConfirmOptimize()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.pref_helix_optimize_zwave_title);
		builder.setMessage(R.string.pref_helix_optimize_zwave_message);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.optimize, (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveOptimizeNetwork(mDeviceId));

		// mAlert always holds the most recently built dialog. Each show method overwrites it, and
		// the learn option handlers dismiss through it.
		mAlert = builder.create();
		mAlert.show();
	}

	/**
	 * Second confirmation for a Z-Wave hard reset. It is reached only from the hard-reset button
	 * of showResetOptionsDialog.
	 */
	private void showHardResetConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_reset_zwave_module_confirm_title);
		builder.setMessage(R.string.dialog_reset_zwave_module_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.dialog_reset_zwave_module_hard_reset, (dialog, which) ->
		{
			// Stops tracking the button once clicked, so configureButtons no longer touches it.
			mButton1 = null;
			//send hard reset
			if (CommPathChooser.getBestPath(mDeviceId).isConnected() && mOnline)
			{
				// Connection and online state are checked again at click time, because the link
				// may drop after the dialog opens.
				new AsyncTask<Void, Void, Void>(mTaskExecutor)
				{
					@Override
					protected Void doInBackground(Void... params)
					{
						//send command
						CommPathChooser.getBestPath(mDeviceId).requestZwaveBoardReset(mDeviceId, true);

						//delete all zwave devices in local db
						ContentResolver resolver = getActivity().getContentResolver();
						// In the background, the hard reset command is sent first. Then all local
						// Z-Wave device rows for this device are deleted.
						resolver.delete(ZWaveDevicesTable.CONTENT_URI, "device_id_fkey = ?", new String[]{mDeviceId});

						//collect all zwave triggers
						Cursor cursor = resolver.query(HelixSceneTriggersTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey= ? AND trigger_type LIKE 'zw%'", new String[]{mDeviceId}, null);

						// Collects ids of this device's scene triggers whose type starts with
						// "zw". The panel is asked to delete them only if any exist.
						if (cursor != null)
						{
							JSONArray arr = new JSONArray();

							if (cursor.moveToFirst())
							{
								do
								{
									arr.put(cursor.getInt(cursor.getColumnIndex("_id")));
								}
								while (cursor.moveToNext());
							}

							cursor.close();

							if (arr.length() > 0)
							{
								//delete triggers from panel
								CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteTriggers(mDeviceId, 0xFF, arr);
							}
						}

						//collect all zwave actions
						Cursor cursorActions = resolver.query(HelixSceneActionsTable.CONTENT_URI, new String[]{"_id"}, "device_id_fkey= ? AND action_type LIKE 'zw%'", new String[]{mDeviceId}, null);

						// The same collection as for triggers, applied to scene actions whose type
						// starts with "zw".
						if (cursorActions != null)
						{
							JSONArray arr = new JSONArray();

							if (cursorActions.moveToFirst())
							{
								do
								{
									arr.put(cursorActions.getInt(cursorActions.getColumnIndex("_id")));
								}
								while (cursorActions.moveToNext());
							}

							cursorActions.close();

							if (arr.length() > 0)
							{
								//delete actions from panel
								CommPathChooser.getBestPath(mDeviceId).requestLocalSceneDeleteActions(mDeviceId, 0xFF, arr);
							}
						}

						return null;
					}
				}.execute(true);
			}
		});
		mAlert = builder.create();
		// The positive button is enabled according to the connection at show time and is tracked
		// in mButton1 for later updates.
		mAlert.setOnShowListener(dialog ->
				{
					mButton1 = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
					mButton1.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected());
				}
		);
		// The dialog is shown only while the host activity exists and is not finishing.
		if (getActivity() != null && !getActivity().isFinishing())
		{
			mAlert.show();
		}
	}

	/**
	 * Builds the learn dialog. Each option sends a local broadcast naming the mode and device,
	 * sends the matching Z-Wave learn request, then dismisses mAlert.
	 */
	private void showLearnOptions()
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_learn_options, null, false);

		//network inclusion
		TextView learnNwi = view.findViewById(R.id.learn_nwi);
		learnNwi.setOnClickListener(v ->
		{
			Intent intent = new Intent("ACTION_ZWAVE_LEARN_NWI");
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			CommPathChooser.getBestPath(mDeviceId).requestZwaveLearnNetworkInclude(mDeviceId);
			mAlert.dismiss();
		});
		// Network inclusion is offered only when the panel is primary with no nodes.
		if (mIsPrime && mNoNodes)
		{
			learnNwi.setVisibility(View.VISIBLE);
		}
		else
		{
			learnNwi.setVisibility(View.GONE);
		}

		//network exclusion
		TextView learnNwe = view.findViewById(R.id.learn_nwe);
		learnNwe.setOnClickListener(v ->
		{
			Intent intent = new Intent("ACTION_ZWAVE_LEARN_NWE");
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			CommPathChooser.getBestPath(mDeviceId).requestZwaveLearnNetworkExclude(mDeviceId);
			mAlert.dismiss();
		});
		// Network exclusion is offered only on another network when not SUC.
		if (mOtherNet && !mIsSUC)
		{
			learnNwe.setVisibility(View.VISIBLE);
		}
		else
		{
			learnNwe.setVisibility(View.GONE);
		}

		//classic learn
		TextView learnClassic = view.findViewById(R.id.learn_classic);
		learnClassic.setOnClickListener(v ->
		{
			Intent intent = new Intent("ACTION_ZWAVE_LEARN_CLASSIC");
			intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
			LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
			CommPathChooser.getBestPath(mDeviceId).requestZwaveLearnNetworkClassic(mDeviceId);
			mAlert.dismiss();
		});

		// Classic learn is hidden only for a primary that already has nodes. For example, with
		// primary = true and no_nodes = false, this option and inclusion are hidden, so exclusion
		// is the only possible option.
		if (mIsPrime && !mNoNodes)
		{
			learnClassic.setVisibility(View.GONE);
		}
		else
		{
			learnClassic.setVisibility(View.VISIBLE);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Cancel also sends a Z-Wave cancel-operation request, stopping any learn mode already
		// started.
		builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveCancelOperation(mDeviceId))
				.setTitle(R.string.pref_helix_learn_zwave_network_title)
				.setView(view);

		mAlert = builder.create();
		mAlert.show();
	}

	/**
	 * Offers a soft reset (neutral) that is sent immediately, or a hard reset (positive) that
	 * opens showHardResetConfirmDialog.
	 */
	private void showResetOptionsDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_reset_zwave_module_title);
		builder.setMessage(R.string.dialog_reset_zwave_module_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setNeutralButton(R.string.dialog_reset_zwave_module_soft_reset, (dialog, which) ->
		{
			mButton1 = null;
			//send soft reset
			CommPathChooser.getBestPath(mDeviceId).requestZwaveBoardReset(mDeviceId, false);
		});
		builder.setPositiveButton(R.string.dialog_reset_zwave_module_hard_reset, (dialog, which) ->
		{
			mButton2 = null;
			//show another dialog asking for confirmation
			showHardResetConfirmDialog();
		});
		// Both reset buttons are captured when the dialog shows, so configureButtons can keep them
		// in step with connectivity.
		mAlert = builder.create();
		mAlert.setOnShowListener(d ->
		{
			mButton1 = mAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
			mButton1.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected());
			mButton2 = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
			mButton2.setEnabled(CommPathChooser.getBestPath(mDeviceId).isConnected());
		});
		if (getActivity() != null && !getActivity().isFinishing())
		{
			mAlert.show();
		}
	}

	private void showResetPanelConfirmDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.dialog_reset_panel_confirm_title);
		builder.setMessage(R.string.dialog_reset_panel_confirm_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		// Confirming sends a soft reset request for the panel.
		builder.setPositiveButton(R.string.dialog_reset_zwave_module_soft_reset, (dialog, which) ->
				CommPathChooser.getBestPath(mDeviceId).requestSoftReset(mDeviceId));

		mAlert = builder.create();
		mAlert.show();
	}

	private void showSensorResetConfirm()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.pref_helix_reset_sensors_title);
		builder.setMessage(R.string.sensor_reset_message);
		// Not cancelable, so only the buttons close it. Reset sends the request and shows a
		// snackbar without waiting for a reply.
		builder.setCancelable(false);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.reset, (dialog, which) ->
		{
			CommPathChooser.getBestPath(mDeviceId).requestSensorReset(mDeviceId);
			StyledSnackbar.make(getView(), R.string.resetting_sensors, 0).show();
		});
		mAlert = builder.create();
		mAlert.show();
	}

	/**
	 * Sends the picked address components for this device on the task executor.
	 */
	private void updateDeviceAddress(AddressComponents components)
	{
		mTaskExecutor.execute(() ->
				AlulaRequest.updateDeviceAddress(mDeviceId, components));
	}

	/**
	 * Looks up the timezone for the coordinates in the background. A null result ends the update
	 * before anything is stored or sent.
	 */
	private void updateTimezoneAndOffset(ContentResolver resolver, double lat, double lon)
	{
		mTaskExecutor.execute(() ->
				{
					TimeZone timeZone = AlulaRequest.getTimezoneForLocation(lat, lon);

					if (timeZone == null)
					{
						// something went wrong, abort operation
						return;
					}

					// store timezone ID
					AlulaRequest.updateDeviceTimezone(mDeviceId, timeZone.getID());

					// update local DB immediately (locally I mean in the app, not the webservice or the panel)
					int offsetInHours = timeZone.getRawOffset() / 3600 / 1000;

					// The raw offset in ms is truncated to whole hours. For example, -18000000
					// gives -5, and 19800000 gives 5, because the half hour is dropped.
					ContentValues values = new ContentValues();
					values.put("timezone_offset", offsetInHours);

					resolver.update(Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId), values, null, null);

					// The offset excludes daylight saving, so the DST state for the current moment
					// in that zone is sent alongside it. A read-back of the offset is scheduled
					// 10000 ms later.
					Calendar calendar = Calendar.getInstance(timeZone);

					// update panel timezone offset
					CommPathChooser.getBestPath(mDeviceId).requestTimezoneOffsetUpdate(mDeviceId, offsetInHours, timeZone.inDaylightTime(calendar.getTime()));

					// request the offset back from the panel after a delay to re-sync
					App.sScheduledExecutor.schedule(() -> SharedWebSocket.getInstance().requestTimezoneOffset(mDeviceId), 10000L, TimeUnit.MILLISECONDS);
				}
		);
	}
}
