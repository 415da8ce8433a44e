/*
 * Shows the camera-reset screen with a running frame animation, then sends the user to the wired
 * or the Wi-Fi setup step depending on which button was tapped. The QR string and provisioning
 * flag come in through the setters before the fragment is shown. Both are passed unchanged to the
 * chosen step and are written to and read back from the instance-state bundle.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvilix.R;

/**
 * Setup step that asks the user to reset the camera and choose a wired or Wi-Fi setup.
 */
public class ResetCameraStep extends Fragment implements View.OnClickListener
{
	/**
	 * QR text forwarded to whichever setup step comes next; null until setQrString is called or a
	 * saved state supplies it.
	 */
	private String mQrString;
	/**
	 * Whether the following steps end in provisioning; kept in the bundle as the int 1 or 0.
	 */
	private boolean mDoProvision;

	@Override public void onClick(View view)
	{
		int id = view.getId();

		// One transaction is begun for both branches; a click from any other view leaves it
		// uncommitted.
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();

		if (id == R.id.wired)
		{
			SetupCameraLanStep fragment = new SetupCameraLanStep();
			fragment.setQrString(mQrString);
			fragment.setDoProvision(mDoProvision);
			// Replacing the detail container and adding the step to the back stack lets Back
			// return here; commitAllowingStateLoss lets the commit proceed even after the activity
			// has saved its state.
			transaction.replace(R.id.content_detail, fragment, "lan_setup")
					   .addToBackStack("lan_setup")
					   .commitAllowingStateLoss();
		}
		else if (id == R.id.wifi)
		{
			SetupCameraWifiStep1 fragment = new SetupCameraWifiStep1();
			fragment.setQrString(mQrString);
			fragment.setDoProvision(mDoProvision);
			transaction.replace(R.id.content_detail, fragment, "wifi_setup_1")
					   .addToBackStack("wifi_setup_1")
					   .commitAllowingStateLoss();
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Retained across configuration changes, so the fields set through the setters survive
		// without the bundle.
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_reset_camera_step, container, false);
	}

	@Override public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("qrString", mQrString);
		outState.putInt("provision", mDoProvision ? 1 : 0);

		super.onSaveInstanceState(outState);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		ImageView gif = view.findViewById(R.id.ready);
		// The cast requires the layout to give this ImageView an AnimationDrawable; start makes
		// its frames play.
		AnimationDrawable frameAnimation = (AnimationDrawable) gif.getDrawable();
		frameAnimation.start();

		view.findViewById(R.id.wired)
			.setOnClickListener(this);
		view.findViewById(R.id.wifi)
			.setOnClickListener(this);

		// Each key is checked separately, so a missing key leaves the field as the setter or the
		// retained instance left it.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("qrString"))
			{
				mQrString = savedInstanceState.getString("qrString");
			}

			if (savedInstanceState.containsKey("provision"))
			{
				// Any stored value other than 1 reads as false.
				mDoProvision = savedInstanceState.getInt("provision") == 1;
			}
		}
	}

	public void setQrString(String qrString)
	{
		mQrString = qrString;
	}

	public void setDoProvision(boolean doProvision)
	{
		mDoProvision = doProvision;
	}
}
