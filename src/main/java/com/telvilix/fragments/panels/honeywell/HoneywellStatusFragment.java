/*
 * Shows the armed and ready lights of a Honeywell panel as radio buttons, enabled only while the
 * inherited socket reports a connection. After the view is created, it starts loader 0 with this
 * fragment as the callback. Each status row the superclass passes to processPanelStatus sets both
 * lights from its led_armed and led_ready columns.
 */
package com.telvilix.fragments.panels.honeywell;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.loader.app.LoaderManager;

import com.telvilix.R;
import com.telvilix.fragments.panels.LegacyStatusFragment;

public class HoneywellStatusFragment extends LegacyStatusFragment {

    private RadioButton mArmed;
    private RadioButton mReady;

    /**
     * Both lights follow the socket state: onSocketConnected enables them and onSocketDisconnected
     * disables them, each after its superclass call.
     */
    private void configureButton(boolean enable) {
        mArmed.setEnabled(enable);
        mReady.setEnabled(enable);
    }

    /**
     * @inheritDoc
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_honeywell_status, container, false);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onSocketConnected() {
        super.onSocketConnected();
        configureButton(true);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onSocketDisconnected() {
        super.onSocketDisconnected();
        configureButton(false);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mArmed = view.findViewById(R.id.buttonArmedLed);
        mReady = view.findViewById(R.id.buttonReadyLed);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    protected void processPanelStatus(Cursor cursor) {
        super.processPanelStatus(cursor);
        // Reads the cursor's current row. Only a value of exactly 1 checks the light, so a 0 or a
        // 2 leaves it unchecked.
        boolean armed = cursor.getInt(cursor.getColumnIndex("led_armed")) == 1;
        mArmed.setChecked(armed);
        boolean ready = cursor.getInt(cursor.getColumnIndex("led_ready")) == 1;
        mReady.setChecked(ready);
    }
}
