/*
 * Shows the screen for an account with no devices, with two actions. Contact dealer swaps in
 * DealerInfoFragment on the back stack, so back returns here. Retry resets the saved last sync
 * time to zero and restarts the app from SplashActivity.
 */
package com.telvilix.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvilix.R;
import com.telvilix.activities.SplashActivity;
import com.telvilix.util.Persistence;

/**
 * Show a message to contact dealer and retry option
 * */
public class NoDevicesFragment extends Fragment implements
		View.OnClickListener {

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.contact_dealer) {
			// commitAllowingStateLoss lets the swap go through even after the activity state is
			// saved, at the risk of it being lost on restore.
			getParentFragmentManager().beginTransaction()
					.replace(R.id.main_frame, new DealerInfoFragment(), "dealer")
					.addToBackStack("dealer").commitAllowingStateLoss();
		} else if (id == R.id.retry) {
			// Force sync
			Persistence.saveLastSyncTime(getActivity(), 0L);
			// The current activity is finished and SplashActivity is started fresh, where the
			// zeroed sync time makes a full sync run.
			getActivity().finish();
			startActivity(new Intent(getActivity(), SplashActivity.class));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_no_devices, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final View retry = view.findViewById(R.id.retry);
		retry.setOnClickListener(this);

		View contactDealer = view.findViewById(R.id.contact_dealer);
		contactDealer.setOnClickListener(this);
	}

}
