/*
 * Collects the SSID and password of the network the camera should join, then hands them, the QR
 * string and the provisioning flag to the second Wi-Fi step. Each time the view is created,
 * checkWifiConfig requires a Wi-Fi connection and, on API 23 and up, location permission, then
 * checkFrequency fills the SSID from the current connection and the password from the Persistence
 * cache. It warns about 5 GHz unless the user already chose to proceed. A text watcher enables
 * Next only when SSID, password and QR string are all non-empty. The dialogs share mAlert, which
 * is dismissed when the view or the fragment is destroyed.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.CustomEditText;
import com.videogo.util.ConnectionDetector;

/**
 * First Wi-Fi setup step: collects the SSID and password of the network the camera should join.
 */
public class SetupCameraWifiStep1 extends Fragment implements View.OnClickListener, TextWatcher
{
	/**
	 * Request code that onRequestPermissionsResult matches; results carrying any other code are
	 * ignored.
	 */
	private static final int PERMISSION_REQUEST = 101;
	private CustomEditText mSSID;
	private CustomEditText mPassword;
	private WifiManager mWifiManager;
	/**
	 * Each show method replaces this with the dialog it just created.
	 */
	private AlertDialog mAlert;
	private Button mNext;
	private String mQrString;
	private boolean mDoProvision;
	/**
	 * Set by proceeding on a 5 GHz network, which suppresses the warning; choosing to change
	 * network clears it, so the next check on 5 GHz warns again.
	 */
	private boolean mWarned;

	@Override public void afterTextChanged(Editable s)
	{
		// The QR string cannot be typed here, so when it is null or empty Next stays disabled
		// whatever is entered.
		boolean enabled = !TextUtils.isEmpty(mSSID.getText()
												  .toString()) && !TextUtils.isEmpty(mPassword.getText()
																							  .toString()) && !TextUtils.isEmpty(
						mQrString);
		mNext.setEnabled(enabled);
	}

	@Override public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	private void checkFrequency()
	{
		// Only reached once the permission is granted, or on API levels below 23.
		@SuppressLint("MissingPermission")
		WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		// Android wraps a UTF-8 SSID in double quotes, so "\"HomeNet\"" becomes HomeNet; that
		// stripped form is also the cache key used in gotoNextStep.
		String ssid = wifiInfo.getSSID()
							  .replace("\"", "");
		mSSID.setText(ssid);
		// The cached value replaces whatever the password field held.
		String cachedPassword = Persistence.getCameraWifiPassword(getActivity(), ssid);
		mPassword.setText(cachedPassword);

		// Frequencies above 2.5 GHz mean a 5 GHz network
		if (wifiInfo.getFrequency() > 2500 && !mWarned)
		{
			// Shown only while mWarned is false: for example 5180 MHz passes the test and 2437 MHz
			// does not.
			show5GhzNetwork();
		}
	}

	private void checkWifiConfig()
	{
		int currentNetwork = ConnectionDetector.getConnectionType(getActivity());
		// 3 is the Wi-Fi connection type
		if (currentNetwork != 3)
		{
			// An empty SSID keeps Next disabled through the check at the end of this method.
			mSSID.setText(null);
			showWifiRequiredDialog();
		}
		else
		{
			// Below API 23 the permission is granted at install time, so the frequency is read
			// straight away.
			if (Build.VERSION.SDK_INT >= 23)
			{
				if (ContextCompat.checkSelfPermission(getActivity(),
													  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					checkFrequency();
				}
				else
				{
					// After an earlier denial a rationale dialog comes first, and its OK button
					// makes the same request.
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						showPermissionRationale();
					}
					else
					{
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST);
					}
				}
			}
			else
			{
				checkFrequency();
			}
		}

		// The setText calls above already run afterTextChanged; this repeats the test for the
		// branches that change no text, such as a pending permission request.
		boolean enabled = !TextUtils.isEmpty(mSSID.getText()
												  .toString()) && !TextUtils.isEmpty(mPassword.getText()
																							  .toString()) && !TextUtils.isEmpty(
						mQrString);
		mNext.setEnabled(enabled);
	}

	private void gotoNextStep()
	{
		// Both values are taken exactly as typed, without trimming.
		String ssid = mSSID.getText()
						   .toString();
		String password = mPassword.getText()
								   .toString();

		SetupCameraWifiStep2 fragment = new SetupCameraWifiStep2();
		fragment.setQrString(mQrString);
		fragment.setSSID(ssid);
		fragment.setPassword(password);
		fragment.setDoProvision(mDoProvision);

		// Saved before navigating, so checkFrequency or a restore can pre-fill the password the
		// next time the same SSID is seen.
		Persistence.saveCameraWifiPassword(getActivity(), ssid, password);

		getParentFragmentManager().beginTransaction()
								  .replace(R.id.content_detail, fragment, "wifi_setup_2")
								  .addToBackStack("wifi_setup_2")
								  .commitAllowingStateLoss();
	}

	@Override public void onClick(View view)
	{
		if (view.getId() == R.id.next)
		{
			// Without the permission, the user is asked again; a grant only re-runs
			// checkWifiConfig, so Next must be tapped once more. Below API 23 no permission is needed.
			if (Build.VERSION.SDK_INT >= 23)
			{
				if (ContextCompat.checkSelfPermission(getActivity(),
													  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					gotoNextStep();
				}
				else
				{
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						showPermissionRationale();
					}
					else
					{
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST);
					}
				}
			}
			else
			{
				gotoNextStep();
			}
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_setup_camera_wifi_step_1, container, false);
	}

	@Override public void onDestroyView()
	{
		// The view goes with its activity while this retained fragment survives, so the dialog is
		// dismissed here; checkWifiConfig shows it again once the view is recreated.
		if (mAlert != null)
		{
			mAlert.dismiss();
			mAlert = null;
		}
		super.onDestroyView();
	}

	@Override public void onDestroy()
	{
		// After onDestroyView has run, mAlert is already null and this does nothing.
		if (mAlert != null)
		{
			mAlert.dismiss();
			mAlert = null;
		}
		super.onDestroy();
	}

	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST)
		{
			// Only a grant re-runs the check; a denial leaves the screen unchanged until Next is
			// tapped or the view is recreated.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				checkWifiConfig();
			}
		}
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("qrString", mQrString);
		outState.putString("ssid", mSSID.getText()
										.toString());
		outState.putString("password", mPassword.getText()
												.toString());
		outState.putInt("provision", mDoProvision ? 1 : 0);

		super.onSaveInstanceState(outState);
	}

	@Override public void onTextChanged(CharSequence s, int start, int before, int count)
	{

	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		mWifiManager = (WifiManager) getActivity().getApplicationContext()
														   .getSystemService(Context.WIFI_SERVICE);
		mSSID = view.findViewById(R.id.ssid);
		mPassword = view.findViewById(R.id.password);
		mNext = view.findViewById(R.id.next);

		mSSID.addTextChangedListener(this);
		mPassword.addTextChangedListener(this);
		mNext.setOnClickListener(this);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("qrString"))
			{
				mQrString = savedInstanceState.getString("qrString");
			}

			if (savedInstanceState.containsKey("ssid"))
			{
				// The SSID is restored first and pulls in the cached password, then the saved
				// "password" entry overwrites it, so the text the user typed wins.
				String ssid = savedInstanceState.getString("ssid");
				mSSID.setText(ssid);
				String cachedPassword = Persistence.getCameraWifiPassword(getActivity(), ssid);
				mPassword.setText(cachedPassword);
			}

			if (savedInstanceState.containsKey("password"))
			{
				mPassword.setText(savedInstanceState.getString("password"));
			}

			if (savedInstanceState.containsKey("provision"))
			{
				mDoProvision = savedInstanceState.getInt("provision") == 1;
			}
		}

		// Runs after the restore as well, so with the permission granted checkFrequency replaces
		// the restored SSID and password with the current network and its cached password.
		checkWifiConfig();
	}

	public void setQrString(String qrString)
	{
		mQrString = qrString;
	}

	public void setDoProvision(boolean doProvision)
	{
		mDoProvision = doProvision;
	}

	private void show5GhzNetwork()
	{
		CharSequence message = getText(R.string.connect_to_24ghz_network);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.network_using_50ghz);
		builder.setMessage(message);
		// The dialog cannot be cancelled, so one of these two buttons records the choice.
		builder.setNegativeButton(R.string.proceed_anyway, (dialog, which) -> mWarned = true);
		builder.setPositiveButton(R.string.change_network, (dialog, which) -> {
			mWarned = false;
			// Leaves mWarned false, so a later checkFrequency warns again if the phone is still on
			// 5 GHz.
			startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
		});
		mAlert = builder.create();
		mAlert.show();
	}

	private void showPermissionRationale()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_location_permission_title);
		builder.setMessage(R.string.dialog_location_permission_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		// The result of this request reaches onRequestPermissionsResult, like a direct request.
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST));
		mAlert = builder.create();
		mAlert.show();
	}

	private void showWifiRequiredDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setCancelable(false);
		builder.setTitle(R.string.dialog_connect_wifi_title);
		builder.setMessage(R.string.dialog_connect_wifi_msg);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
			// Settings open only when the Wi-Fi radio is off; if it is on but not connected, OK
			// just closes the dialog.
			if (!mWifiManager.isWifiEnabled())
			{
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		mAlert = builder.create();
		mAlert.show();
	}
}
