/*
 * Extends the legacy status display for Concord panels with up and down keys that send scroll
 * keystrokes over the device's best communication path. The keys are enabled by onSocketConnected
 * and disabled by onSocketDisconnected, so they follow the online state. onViewCreated binds them
 * before starting loader 0, which drives those callbacks.
 */
package com.telvilix.fragments.panels.concord;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.LegacyStatusFragment;
import com.telvilix.network.common.CommPathChooser;

public class ConcordStatusFragment extends LegacyStatusFragment implements View.OnClickListener {
	private View mButtonDown;
	private View mButtonUp;

	private void configureButton(boolean enable) {
		mButtonUp.setEnabled(enable);
		mButtonDown.setEnabled(enable);
	}

	@Override
	public void onClick(@NonNull final View view) {
		final int id = view.getId();
		if (id == R.id.buttonUp) {
				// UP_RIGHT and DOWN_LEFT are sent as single keystrokes with no local feedback.
				CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.UP_RIGHT);
		} else if (id == R.id.buttonDown) {
				CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.DOWN_LEFT);
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_concord_status, container, false);
	}

	@Override
	protected void onSocketConnected() {
		super.onSocketConnected();
		configureButton(true);
	}

	@Override
	protected void onSocketDisconnected() {
		super.onSocketDisconnected();
		configureButton(false);
	}

	@Override
	public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mButtonDown = view.findViewById(R.id.buttonDown);
		mButtonUp = view.findViewById(R.id.buttonUp);
		mButtonDown.setOnClickListener(this);
		mButtonUp.setOnClickListener(this);
		// Started only after both buttons are bound, because connect and disconnect callbacks that
		// load results trigger call configureButton on them.
		LoaderManager.getInstance(this).initLoader(0, null, this);
	}
}
