/*
 * Shows a non-cancelable dialog for entering a PIN for one device and hands the digits to a
 * listener. Each digit button appends its VirtualKeyStroke string to the inherited mUserPin. Clear
 * empties the entry, and Send becomes usable once the entry holds 4 to 10 characters. A cursor
 * loader, restarted on every onStart, reads the device's "online" column and passes the result to
 * setOnline. setListener must be called before Send can be pressed, because Send calls the
 * listener directly.
 */
package com.telvilix.fragments.panels.helix.security;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.R;
import com.telvilix.content.DevicesTable;
import com.telvilix.enums.VirtualKeyStroke;
import com.telvilix.fragments.panels.PinPadFragment;

public class HelixPinPadFragment extends PinPadFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Receives the entered text exactly as it stands when Send is pressed.
     */
    public interface OnPinEntryListener {
        void onPinEntered(String pin);
    }

    private OnPinEntryListener mListener;
    /**
     * Both buttons are taken from the dialog in its show listener, so they stay null until the
     * dialog is first shown.
     */
    private Button mButtonSend;
    private Button mButtonClear;

    @Override
    public void configureButtons(boolean online) {
        super.configureButtons(online);
        // configureButtons can run before the dialog is shown, when mButtonSend is still null.
        if (mButtonSend != null)
            mButtonSend.setEnabled(online && (mUserPin.length() >= 4 && mUserPin.length() <= 10));
    }

    @Override
    public void onClick(View view) {
        // The base class handles the click first; the code below then adds the digit, if any.
        super.onClick(view);

        int id = view.getId();

        // Only the ten digit buttons append to the PIN, and a click on any other view adds nothing
        // but still reaches the button updates below.
        if (id == R.id.button0)
            mUserPin.append(VirtualKeyStroke.ZERO.getJsonString());
        else if (id == R.id.button1)
            mUserPin.append(VirtualKeyStroke.ONE.getJsonString());
        else if (id == R.id.button2)
            mUserPin.append(VirtualKeyStroke.TWO.getJsonString());
        else if (id == R.id.button3)
            mUserPin.append(VirtualKeyStroke.THREE.getJsonString());
        else if (id == R.id.button4)
            mUserPin.append(VirtualKeyStroke.FOUR.getJsonString());
        else if (id == R.id.button5)
            mUserPin.append(VirtualKeyStroke.FIVE.getJsonString());
        else if (id == R.id.button6)
            mUserPin.append(VirtualKeyStroke.SIX.getJsonString());
        else if (id == R.id.button7)
            mUserPin.append(VirtualKeyStroke.SEVEN.getJsonString());
        else if (id == R.id.button8)
            mUserPin.append(VirtualKeyStroke.EIGHT.getJsonString());
        else if (id == R.id.button9)
            mUserPin.append(VirtualKeyStroke.NINE.getJsonString());

        mButtonClear.setEnabled(true);
        // Online state is not part of this check; configureButtons applies it when the state
        // changes.
        mButtonSend.setEnabled(mUserPin.length() >= 4 && mUserPin.length() <= 10);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.enter_pin);
        // A null listener is given here, and the real one is set straight on the button in the
        // show listener, so Clear empties the entry without closing the dialog.
        builder.setNeutralButton(R.string.keypad_clear, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.keypad_send, (dialogInterface, which) -> {
            String pin = mUserPin.getText().toString();
            // mListener must already be set through setListener, or this call fails.
            mListener.onPinEntered(pin);
        });

        AlertDialog dialog = builder.create();
        // An AlertDialog's buttons exist only once it is shown, which is why they are looked up
        // and wired here.
        dialog.setOnShowListener(dialogInterface -> {
            mButtonSend = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // The entry starts empty, so neither Send nor Clear has anything to act on yet.
            mButtonSend.setEnabled(false);
            mButtonClear = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            mButtonClear.setEnabled(false);
            mButtonClear.setOnClickListener(view -> {
                mUserPin.setText(null);
                mButtonClear.setEnabled(false);
                mButtonSend.setEnabled(false);
            });
        });

        return dialog;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loads the single device row and only its "online" column.
        Uri uri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
        return new CursorLoader(getActivity(), uri, new String[]{"online"}, null, null, null);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helix_pin_pad, container, false);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // The device counts as online only if a row exists and its column equals 1, so a null or
        // empty cursor means offline.
        mOnline = cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("online")) == 1;
        setOnline(mOnline);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarting instead of calling initLoader makes every start re-query the online state
        // rather than reuse an earlier result.
        LoaderManager.getInstance(this).restartLoader(0 , null, this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getDialog returns null when the fragment is not shown as a dialog, and then the inflated
        // view is left as it is.
        AlertDialog dialog = ((AlertDialog)getDialog());

        if (dialog != null) {
            dialog.setView(view);
            setCancelable(false);
            // Setting setCancelable(false) blocks back-press dismissal, and this call blocks
            // dismissal by a tap outside the dialog as well.
            getDialog().setCanceledOnTouchOutside(false);
        }
    }

    public void setListener(OnPinEntryListener listener) {
        mListener = listener;
    }
}
