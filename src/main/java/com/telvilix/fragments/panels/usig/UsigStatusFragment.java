/*
 * Shows a panel's two-line LCD text and one button that toggles arming, using a status cursor
 * delivered through the loader that the StatusFragment base class handles. onViewCreated binds the
 * views before it starts loader 0, because processPanelStatus writes to mButton and mLine2 on
 * every cursor it gets. The base class's socket callbacks enable and disable the button. A tap
 * sends a TOGGLE keystroke over whichever path CommPathChooser picks at that moment.
 */
package com.telvilix.fragments.panels.usig;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.StatusFragment;
import com.telvilix.network.common.CommPathChooser;

public class UsigStatusFragment extends StatusFragment implements View.OnClickListener {

    private Button mButton;
    private TextView mLine2;

    @Override
    public void onClick(final View v) {
        // Only the arming toggle is handled here. The transport is chosen again on every tap, so a
        // path that connects between taps is used from the next tap on.
        if (v.getId() == R.id.armingToggle) {
            CommPathChooser.getBestPath(mDeviceId).requestVirtualKeypadInput(mDeviceType, mDeviceId, VirtualKeyStroke.TOGGLE);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_usig_status, container, false);
    }

    @Override
    protected void onSocketConnected() {
        mButton.setEnabled(true);
    }

    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        // The base class handles the disconnect first. Disabling the button afterwards stops taps
        // from sending commands while no socket is connected.
        mButton.setEnabled(false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLine2 = view.findViewById(R.id.line_2);
        mButton = view.findViewById(R.id.armingToggle);
        mButton.setOnClickListener(this);

        // Passing this as the callbacks means the cursor reaches processPanelStatus. The views
        // above must already be bound, because the loader can deliver data straight away.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(final Cursor cursor) {
        final String line1 = cursor.getString(cursor.getColumnIndex("lcd_top"));
        if (TextUtils.isEmpty(line1)) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the text does
            // not jump when the top line comes and goes.
            mButton.setVisibility(View.INVISIBLE);
            mLine1.setText(null);
        } else {
            mLine1.setText(line1);
            // Lower-casing and trimming make the prefix test ignore case and padding. For example,
            // "  Disarmed " becomes "disarmed" and shows the arm label, while "ARMED AWAY" becomes
            // "armed away" and shows the disarm label. Any other text, such as "ready", keeps the
            // previous label but still shows the button.
            final String check = line1.toLowerCase().trim();
            if (check.startsWith("dis")) {
                mButton.setText(R.string.arm);
            } else if (check.startsWith("arm")) {
                mButton.setText(R.string.keypad_disarm);
            }
            mButton.setVisibility(View.VISIBLE);
        }

        final String line2 = cursor.getString(cursor.getColumnIndex("lcd_bottom"));
        if (TextUtils.isEmpty(line2)) {
            mLine2.setText(null);
        } else {
            mLine2.setText(line2);
        }
    }
}
