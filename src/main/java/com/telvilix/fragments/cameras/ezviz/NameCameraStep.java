/*
 * Lets the user name a camera, or skip naming it. The text watcher keeps a trimmed name and
 * enables Save only when that name is non-empty. Save, when connected, runs SetNameTask on the
 * fragment's pool: it renames the device remotely, and on success updates the local device and
 * camera rows, pushes the name to the camera SDK by serial number, and creates a notification
 * channel. Snackbars show progress, then success with Done to finish the activity or failure with
 * Retry. setDeviceId must be called before saving.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.exception.BaseException;
import com.videogo.openapi.EZGlobalSDK;

import java.util.concurrent.ThreadPoolExecutor;

public class NameCameraStep extends Fragment implements View.OnClickListener, TextWatcher
{
    private Button mSave;
    private String mCameraName;
    private String mDeviceId;
    private CustomEditText mCameraNameField;
    /**
     * Owned by this fragment and shut down in onDestroy; every SetNameTask runs on it.
     */
    private ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private class SetNameTask extends AsyncTask<Void, Void, Boolean>
    {
        private Snackbar mSnackbar;
        private final String mName;

        /**
         * The name is captured when the task is built, so later edits don't change what it sends;
         * Retry builds a new task and so picks up the current name.
         */
        public SetNameTask()
        {
            super(mTaskExecutor);
            mName = mCameraName;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            final Context context = getActivity().getApplicationContext();
            // Local storage is touched only after the remote rename succeeds; on failure the
            // method returns false with nothing changed.
            final boolean success = AlulaRequest.renameDevice(mDeviceId, mName);

            if (success)
            {
                final ContentValues values = new ContentValues();
                values.put("name", mName);
                final ContentResolver resolver = context.getContentResolver();
                final Uri deviceUri = Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId);
                resolver.update(deviceUri, values, null, null);
                // The same name column is refilled for the camera row, which is addressed by the
                // same device id.
                values.clear();
                values.put("name", mName);
                final Uri cameraUri = Uri.withAppendedPath(CamerasTable.CONTENT_URI, mDeviceId);
                resolver.update(cameraUri, values, null, null);
                boolean isDoorbell = false;
                // The camera row supplies the serial number for the SDK call and the hardware id
                // used to detect a doorbell.
                final Cursor cursor = resolver.query(cameraUri, new String[] {"serial_number", "hardware_id"}, null, null, null);

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        final String serial = cursor.getString(cursor.getColumnIndex("serial_number"));
                        final String hardware = cursor.getString(cursor.getColumnIndex("hardware_id"));
                        isDoorbell = CameraUtils.isDoorbell(hardware);

                        // An SDK failure is only logged; the task's result still reflects the
                        // remote rename alone.
                        try
                        {
                            EZGlobalSDK.getInstance().setDeviceName(serial, mName);
                        }

                        catch (BaseException e)
                        {
                            e.printStackTrace();
                        }
                    }

                    cursor.close();
                }

                // Doorbells get a channel in the doorbell group with 5 as the last argument, while
                // other cameras use the video group with 3.
                if (isDoorbell)
                {
                    NotificationUtils.createChannel(context, context.getString(R.string.notif_channel_group_id_doorbell), mDeviceId, mName, 5);
                }

                else
                {
                    NotificationUtils.createChannel(context, context.getString(R.string.notif_channel_group_id_video), mDeviceId, mName, 3);
                }
            }

            return success;
        }

        @Override
        protected void onCancelled()
        {
            if (mSnackbar != null)
            {
                mSnackbar.dismiss();
                mSnackbar = null;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Reuses onCancelled to dismiss the progress snackbar before the result snackbar is
            // shown.
            onCancelled();

            if (result)
            {
                mSnackbar = StyledSnackbar.make(mCameraNameField, R.string.setting_camera_name_success, Snackbar.LENGTH_INDEFINITE);
                // Done closes the hosting activity, ending the flow.
                mSnackbar.setAction(R.string.keypad_done, v -> getActivity().finish());
            }

            else
            {
                mSnackbar = StyledSnackbar.make(mCameraNameField, R.string.setting_camera_name_fail, Snackbar.LENGTH_INDEFINITE);
                // Retry starts a fresh task, since a task instance cannot be executed twice.
                mSnackbar.setAction(R.string.retry, v -> new SetNameTask().execute(true));
            }

            mSnackbar.show();
        }

        @Override
        protected void onPreExecute()
        {
            // Dismisses a snackbar this task already holds before showing the indefinite progress
            // message.
            if (mSnackbar != null)
            {
                mSnackbar.dismiss();
            }

            mSnackbar = StyledSnackbar.make(mCameraNameField, R.string.setting_camera_name, Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Trimmed only when non-empty, so whitespace-only input becomes empty and disables Save;
        // for example, "  Porch " becomes "Porch".
        mCameraName = s.toString();

        if (!TextUtils.isEmpty(mCameraName))
        {
            mCameraName = mCameraName.trim();
        }

        mSave.setEnabled(!TextUtils.isEmpty(mCameraName));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.skip:
                getActivity().finish();
                break;

            case R.id.save_name:
                // Connectivity is checked first; when offline, no task starts and a brief snackbar
                // explains why.
                if (App.isConnected(getActivity()))
                {
                    new SetNameTask().execute(true);
                }

                else
                {
                    StyledSnackbar.make(mCameraNameField, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
                }

                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_name_camera_step, container, false);
    }

    @Override
    public void onDestroy()
    {
        // Shutting down the pool rejects new tasks, so a Retry tapped after destruction cannot be
        // scheduled.
        mTaskExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void onViewCreated(View v, Bundle b)
    {
        // The listener is registered here, so mSave must be assigned before the field's first text
        // change reaches afterTextChanged.
        mCameraNameField = v.findViewById(R.id.text_input_box);
        mCameraNameField.addTextChangedListener(this);
        v.findViewById(R.id.skip).setOnClickListener(this);
        mSave = v.findViewById(R.id.save_name);
        mSave.setOnClickListener(this);
    }

    public void setDeviceId(String deviceId)
    {
        mDeviceId = deviceId;
    }
}
