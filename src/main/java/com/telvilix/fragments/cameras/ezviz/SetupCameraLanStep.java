/*
 * Shows the wired-setup screen with one button whose label and action depend on the provisioning
 * flag. With provisioning it opens the provisioning step and passes it the QR string; without it,
 * it finishes the host activity. The label is picked once when the view is created, so
 * setDoProvision has to be called before then.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.telvilix.R;

/**
 * Setup step for connecting the camera over a wired LAN connection.
 */
public class SetupCameraLanStep extends Fragment implements View.OnClickListener
{
	private String mQrString;
	private boolean mDoProvision;

	@Override public void onClick(View view)
	{
		if (view.getId() == R.id.next)
		{
			// Only the QR string is forwarded; the provisioning step receives no flag.
			if (mDoProvision)
			{
				ProvisionCameraStep fragment = new ProvisionCameraStep();
				fragment.setQrString(mQrString);
				getParentFragmentManager().beginTransaction()
										  .replace(R.id.content_detail, fragment, "provision_camera")
										  .addToBackStack("provision_camera")
										  .commitAllowingStateLoss();
			}
			else
			{
				// Ends the host activity, and with it the fragments this flow has stacked in it.
				getActivity().finish();
			}
		}
	}

	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The two fields are not written to the bundle, so keeping the instance is what carries
		// them across a configuration change.
		setRetainInstance(true);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_setup_camera_lan_step, container, false);
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState)
	{
		Button button = view.findViewById(R.id.next);
		button.setOnClickListener(this);

		// The label is set only here; changing the flag after the view exists leaves the old text.
		if (mDoProvision)
		{
			button.setText(R.string.next_step);
		}
		else
		{
			button.setText(R.string.keypad_done);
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
