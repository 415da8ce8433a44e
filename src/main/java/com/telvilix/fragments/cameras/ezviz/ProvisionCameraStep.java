/*
 * Registers a scanned camera with the remote service and records it locally, driving one
 * provisioning screen. setQrString must supply a whitespace-separated code before the view exists,
 * because onViewCreated takes the serial from its second token and then calls attemptProvision.
 * attemptProvision starts a ProvisionTask on the shared executor. The task's background step
 * registers the code, queues follow-up configuration jobs on the same pool, and inserts device and
 * camera rows through the content resolver. The task's result code is routed through onCancelled,
 * which picks the image, analytics event and snackbar action: retry, manual entry, dealer contact,
 * start over, or the naming step.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.DealerInfoActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.content.CamerasTable;
import com.telvilix.content.DevicesTable;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.commands.CameraRequest;
import com.telvilix.network.remote.handlers.AlulaResponse;
import com.telvilix.util.CameraDiscovery;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.NotificationUtils;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.bean.EZDeviceInfo;
import com.videogo.openapi.bean.EZStorageStatus;
import com.videogo.openapi.bean.EZVideoQualityInfo;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProvisionCameraStep extends Fragment {
    private static final String TAG = "ProvisionCameraStep";

    /**
     * One pool serves both the ProvisionTask and every fire-and-forget configuration job the task
     * queues, so shutting it down in onDestroy affects all of them together.
     */
    private final ThreadPoolExecutor mTaskExecutor = com.telvilix.util.AsyncTask.newCachedThreadPool();
    /**
     * Timeout runner armed by onPreExecute and cancelled in onCancelled and onDestroy; when it
     * fires it cancels the running task and clears mProvisionTask so attemptProvision can start a
     * fresh one.
     */
    private final HandledRunnable mCancelRunner = new com.telvilix.util.HandledRunnable() {
        @Override
        public void run() {
            // Cancel provisioning.
            if (mProvisionTask != null) {
                mProvisionTask.cancel(true);
                mProvisionTask = null;
            }
        }
    };

    /**
     * Whitespace-separated code whose second token is the serial; it is replaced by the
     * manual-entry dialog and is reused by every retry.
     */
    private String mQrString;
    /**
     * Serial used for the device-info, version and storage lookups and as the key for updating the
     * camera row.
     */
    private String mSerial;
    /**
     * Identifier read from the registration response's vsData; it keys the devices row, the
     * notification channel and all follow-up requests, and is handed to NameCameraStep.
     */
    private String mDeviceId;
    /**
     * Non-null only while a provisioning run is pending; attemptProvision uses this to avoid
     * starting a second run.
     */
    private ProvisionTask mProvisionTask;
    private ImageView mImageView;
    private AnimationDrawable mAnimDrawable;
    private Snackbar mSnackbar;
    /**
     * Counts retries taken from the failure snackbar; starting at zero, failures one and two offer
     * Retry (0 < 2, 1 < 2) and the third offers start over.
     */
    private int mRetryCount;
    private AlertDialog mAlert;
    /**
     * Positive button of the manual-entry dialog, captured in onShow so the text watcher can
     * enable it only when both fields are non-empty.
     */
    private Button mButton;

    /**
     * Must be called before the view is created, since onViewCreated splits this value
     * immediately; a null or single-token string would throw there.
     */
    void setQrString(final String qrString)
    {
        mQrString = qrString;
    }

    /**
     * Starts provisioning only when App reports connectivity and no task is pending; otherwise it
     * shows an indefinite snackbar whose Retry action re-runs this same check.
     */
    private void attemptProvision()
    {
        if(App.isConnected(getActivity()))
        {
            // Guards against duplicate runs, for example when onViewCreated runs again for a
            // recreated view while the retained fragment's task is still in flight.
            if(mProvisionTask == null)
            {
                mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                mProvisionTask.execute(true);
            }
        }
        else
        {
            Snackbar snackbar = StyledSnackbar.make(mImageView, R.string.not_connected_to_service,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.retry, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    attemptProvision();
                }
            });
            snackbar.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the task, executor and retry count across configuration
        // changes, so onDestroy runs only when the fragment is really discarded.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_provision_camera_step, container, false);
    }

    @Override
    public void onDestroy()
    {
        if(mAlert != null)
        {
            mAlert.dismiss();
            mAlert = null;
        }

        if(mSnackbar != null)
        {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        // Shutting down the pool rejects any new work. Tasks already queued still run. Cancelling
        // the runner stops the pending timeout, and the running provisioning is cancelled too.
        mTaskExecutor.shutdown();
        mCancelRunner.cancel();
        // The reference is not cleared here, because the fragment itself is going away.
        if(mProvisionTask != null)
        {
            mProvisionTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        mImageView = view.findViewById(R.id.provisioning);
        // For example, "alula\rABC123\rXYZ" splits on the carriage returns into three tokens,
        // giving the serial ABC123.
        final String[] split = mQrString.split("\\s+");
        mSerial = split[1];
        attemptProvision();
    }

    /**
     * Lets the user retype the serial and verification code after an invalid-QR result,
     * pre-filling both from the current code when it carries one of the two recognised prefixes.
     */
    private void showDataInputDialog(final String qrString)
    {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_add_camera_input, null);

        final TextInputEditText serialNumber =
                view.findViewById(R.id.serial_number);
        final TextInputEditText verifyCode =
                view.findViewById(R.id.verification_code);
        final TextWatcher watcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // ignored
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // ignored
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Re-evaluates both fields on every edit, so clearing either one disables Add
                // again.
                mButton.setEnabled(!TextUtils.isEmpty(serialNumber.getText()) &&
                        !TextUtils.isEmpty(verifyCode.getText()));
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, null);
        if(qrString.contains("ezviz") || qrString.contains("alula"))
        {
            // Token 0 is the prefix, token 1 the serial and token 2 the verification code; shorter
            // strings just leave the missing fields empty.
            final String[] split = qrString.split("\\s+");
            if(split.length > 1)
            {
                serialNumber.setText(split[1]);
            }
            if(split.length > 2)
            {
                verifyCode.setText(split[2]);
            }
        }

        serialNumber.addTextChangedListener(watcher);
        verifyCode.addTextChangedListener(watcher);
        builder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Rebuilds the code in the same prefix/serial/code layout, using carriage returns,
                // which the later whitespace split still separates.
                mQrString = "alula\r" + serialNumber.getText().toString() + "\r" +
                        verifyCode.getText().toString();
                mSerial = serialNumber.getText().toString();
                // This starts a task directly rather than going through attemptProvision,
                // replacing whatever mProvisionTask held.
                mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                mProvisionTask.execute(true);
            }
        });
        mAlert = builder.create();
        // Buttons exist only once the dialog is shown, so the initial enabled state is set here
        // rather than after create.
        mAlert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
                mButton.setEnabled(!TextUtils.isEmpty(serialNumber.getText()) &&
                        !TextUtils.isEmpty(verifyCode.getText()));
            }
        });
        mAlert.show();
    }

    /**
     * Runs one registration attempt; the Integer result is null for local failures, the server's
     * error code, or 0 on success, and it drives the branching in onCancelled.
     */
    private class ProvisionTask extends com.telvilix.util.AsyncTask<Void,Void,Integer>
    {
        /**
         * Keeps its own copy of the code given at construction, so a later change to the outer
         * field does not affect a run already started.
         */
        private final String mQrString;

        ProvisionTask(ThreadPoolExecutor executor, final String qrString)
        {
            super(executor);

            mQrString = qrString;
        }

        @Override
        protected Integer doInBackground(Void... params)
        {
            // The response is parsed as a JSON object carrying either a result or an error member.
            String response = CameraRequest.register(mQrString);
            if(TextUtils.isEmpty(response))
            {
                return null;
            }
            try
            {
                JSONObject root = new JSONObject(response);
                final JSONObject resultObject = root.optJSONObject("result");
                if(resultObject == null)
                {
                    JSONObject objError = root.optJSONObject("error");
                    if(objError == null)
                    {
                        return null;
                    }
                    // An error object without a data member throws here; the outer catch turns
                    // that into a null result, and a missing code yields -1.
                    return objError.optJSONObject("data").optInt("code", -1);
                }
                final JSONObject objData = resultObject.optJSONObject("data");
                final JSONObject vsData = resultObject.optJSONObject("vsData");
                if(objData == null)
                {
                    // Failed to provision camera.
                    return null;
                }
                // If vsData is absent this throws, and the outer catch returns null even though
                // data was present.
                mDeviceId = vsData.optString("id");

                // The follow-up jobs queued on the pool run independently of this method, which
                // can return 0 before any of them finishes.
                mTaskExecutor.execute(() -> {
                    CameraRequest.setTimezone(mDeviceId, TimeZone.getDefault().getID());
                    AlulaRequest.updateDeviceTimezone(mDeviceId, TimeZone.getDefault().getID());
                });
                mTaskExecutor.execute(() -> CameraRequest.setTimeFormat(mDeviceId, 1));

                final String hardwareId = vsData.optString("hardwareId");
                final boolean isDoorbell = CameraUtils.isDoorbell(hardwareId);
                if(isDoorbell)
                {
                    // Builds three rows of four integers, all zeros in the first row and all ones
                    // in the next two, and sends that grid as the doorbell's detection area.
                    JSONArray areaArray = new JSONArray();
                    JSONArray object = new JSONArray();
                    object.put(0).put(0).put(0).put(0);
                    areaArray.put(object);

                    object = new JSONArray();
                    object.put(1).put(1).put(1).put(1);
                    areaArray.put(object);

                    object = new JSONArray();
                    object.put(1).put(1).put(1).put(1);
                    areaArray.put(object);

                    mTaskExecutor.execute(
                            () -> CameraRequest.adjustRadialMotionDetectionArea(mDeviceId, areaArray));
                }
                else
                {
                    // Non-doorbell cameras get a sensitivity of 3 instead of an area grid,
                    // matching the detect_sensitivity stored in the camera row below.
                    mTaskExecutor.execute(() -> CameraRequest.adjustMotionSensitivity(mDeviceId, 3));
                }

                mTaskExecutor.execute(() -> {
                    CameraRequest.enableMicrophone(mDeviceId, true);
                    CameraRequest.enableIRLight(mDeviceId, true);
                });


                // Get device information.
                EZDeviceInfo deviceInfo = null;
                try
                {
                    // Failures here are tolerated; a null deviceInfo leads to offline status and
                    // nulls for every capability column below.
                    deviceInfo = EZGlobalSDK.getInstance().getDeviceInfo(mSerial);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }

                String deviceName = null;
                if(deviceInfo != null)
                {
                    deviceInfo.getDeviceName();
                }
                // Falls back to the serial, so the rename request and the channel always receive a
                // non-empty name.
                if(TextUtils.isEmpty(deviceName))
                {
                    deviceName = mSerial;
                }

                // Update device name to the serial number.
                final String name = deviceName;
                mTaskExecutor.execute(() -> AlulaRequest.renameDevice(mDeviceId, name));

                // Create Notification Channel for vision device
                if(isDoorbell)
                {
                    // The doorbell and video branches differ only in the channel group and the
                    // final argument, 5 or 3, passed to NotificationUtils.createChannel.
                    NotificationUtils.createChannel(getActivity(),
                            getString(R.string.notif_channel_group_id_doorbell),
                            mDeviceId, deviceName, 5);
                }
                else
                {
                    NotificationUtils.createChannel(getActivity(),
                            getString(R.string.notif_channel_group_id_video),
                            mDeviceId, deviceName, 3);
                }

                // The devices row is inserted first under a URI ending in the device id; the
                // camera row below refers to it through device_id_fkey.
                ContentValues values = new ContentValues();
                values.put("auto_cfg", 0x7F);
                values.put("program_id", 4096);
                values.put("accessed", System.currentTimeMillis());
                values.put("device_id", mDeviceId);
                values.put("suspended", false);
                values.put("timezone", TimeZone.getDefault().getID());
                values.put("name", deviceName);
                if(deviceInfo == null)
                {
                    values.put("online", false);
                }
                else
                {
                    values.put("online", deviceInfo.getStatus() == 1);
                }

                final ContentResolver contentResolver = getActivity().getContentResolver();
                contentResolver.insert(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                        values);

                // The same ContentValues object is reused for the camera row, so it is cleared
                // first to drop the devices-table keys.
                values.clear();
                values.put("alarm_sound_mode", 2);
                values.put("device_id_fkey", mDeviceId);
                values.put("accountId", "vmedia");
                values.put("brand", vsData.optString("brand"));
                values.put("channel_number", vsData.optString("channelNo"));
                values.put("detect_enabled", true);
                values.put("detect_sensitivity", 3);
                values.put("microphone", true);
                values.put("ir_light", true);
                values.put("alarm_sound_mode", 2);
                values.put("hardware_id", hardwareId);
                // isEncrypt is mapped to a boolean, so 1 becomes true and any other value,
                // including a missing key (0), becomes false.
                values.put("encrypted", vsData.optInt("isEncrypt") == 1);
                values.put("key_code", vsData.optString("verificationCode"));
                values.put("manuf", vsData.optString("manufacturer"));
                values.put("serial_number", mSerial);
                values.put("timezone_id", TimeZone.getDefault().getID());
                values.put("time_format", 1);
                values.put("chime_duration", 5);
                values.put("chime_mode", 3);
                // Null capability columns are written explicitly so the row records them as
                // unknown.
                if(deviceInfo == null)
                {
                    values.putNull("firmware_version");
                    values.putNull("model");
                    values.putNull("online");
                    values.putNull("supports_listen");
                    values.putNull("supports_ptz");
                    values.putNull("supports_mirror");
                    values.putNull("talk_capability");
                    values.putNull("supports_upgrade");
                    values.putNull("supports_zoom");
                    values.putNull("video_capability");
                    values.putNull("video_level");
                }
                else
                {
                    values.put("firmware_version", deviceInfo.getDeviceVersion());
                    values.put("model", deviceInfo.getCategory());
                    values.put("online", deviceInfo.getStatus() == 1);
                    values.put("supports_listen", deviceInfo.isSupportAudioOnOff());
                    values.put("supports_ptz", deviceInfo.isSupportPTZ());
                    values.put("supports_mirror", deviceInfo.isSupportMirrorCenter());
                    values.put("talk_capability", deviceInfo.isSupportTalk().getCapability());
                    values.put("supports_upgrade", deviceInfo.isSupportUpgrade());
                    values.put("supports_zoom", deviceInfo.isSupportZoom());
                    // Only the first camera entry's quality list is read; its levels are stored as
                    // a JSON array string, so levels 0, 1 and 2 become "[0,1,2]".
                    List<EZVideoQualityInfo> qualityInfos =
                            deviceInfo.getCameraInfoList().get(0).getVideoQualityInfos();
                    JSONArray array = new JSONArray();
                    for(EZVideoQualityInfo videoQualityInfo : qualityInfos)
                    {
                        array.put(videoQualityInfo.getVideoLevel());
                    }
                    values.put("video_capability", array.toString());
                    values.put("video_level", vsData.optInt("videoLevel"));
                }

                contentResolver.insert(CamerasTable.CONTENT_URI, values);

                // values1 accumulates the results: the first update writes update_available, and
                // the final update writes it again together with sdcard_status.
                mTaskExecutor.execute(() -> {
                    ContentValues values1 = new ContentValues();
                    try
                    {
                        values1.put("update_available",
                                EZGlobalSDK.getInstance().getDeviceVersion(mSerial).getIsNeedUpgrade());
                        // Update based on serial number.
                        contentResolver.update(
                                Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerial), values1,
                                null, null);

                        // Gets all storage devices associated with the given device serial number.
                        final List<EZStorageStatus> storageStatuses =
                                EZGlobalSDK.getInstance().getStorageStatus(mSerial);
                        // Any empty, null or failed storage lookup writes the fallback
                        // sdcard_status of 4; otherwise the status of the first entry is used.
                        if(storageStatuses != null && storageStatuses.size() > 0)
                        {
                            EZStorageStatus storageStatus = storageStatuses.get(0);
                            if(storageStatus == null)
                            {
                                values1.put("sdcard_status", 4);
                            }
                            else
                            {
                                values1.put("sdcard_status",
                                        storageStatuses.get(0).getStatus());
                            }
                        }
                        else
                        {
                            values1.put("sdcard_status", 4);
                        }
                    }
                    catch(Exception exception)
                    {
                        exception.printStackTrace();
                        // If the version lookup itself throws, values1 holds only sdcard_status,
                        // so the final update leaves update_available untouched.
                        values1.put("sdcard_status", 4);
                    }
                    contentResolver.update(Uri.withAppendedPath(CamerasTable.CONTENT_URI, mSerial),
                            values1, null, null);
                });

                mTaskExecutor.execute(() -> {
                    try
                    {
                        // Fetches the device's users and hands the response to
                        // AlulaResponse.handleAssociations with the resolver; failures are only
                        // logged.
                        AlulaResponse.handleAssociations(contentResolver,
                                AlulaRequest.getDeviceUsers(mDeviceId));
                    }
                    catch(Exception exc)
                    {
                        exc.printStackTrace();
                    }
                });
            }
            catch(Exception e)
            {
                e.printStackTrace();
                return null;
            }

            // Zero is the success code that onCancelled checks alongside the server codes it also
            // treats as success.
            return 0;
        }

        @Override
        protected void onPreExecute()
        {
            // Execute to cancel provisioning after 90 seconds.
            mCancelRunner.executeSingular(90000L);
            // mAnimDrawable is taken from this resource, and onCancelled stops it, so this must
            // run before any result is handled.
            mImageView.setImageResource(R.drawable.provision);
            mAnimDrawable = (AnimationDrawable)mImageView.getDrawable();
            mAnimDrawable.start();

            // Display provisioning snack bar.
            mSnackbar = StyledSnackbar.make(mImageView, R.string.provisioning_camera,
                    Snackbar.LENGTH_INDEFINITE);
            mSnackbar.show();
        }

        @Override
        protected void onPostExecute(Integer errorCode)
        {
            // Normal completion reuses the cancellation path, so success, failure and cancel share
            // one reporting and cleanup routine.
            onCancelled(errorCode);
        }

        @Override
        protected void onCancelled(final Integer errorCode)
        {
            // Once the screen is gone, there is nothing to report to.
            if(getActivity() == null)
            {
                return;
            }
            // Every outcome logs one analytics event tagged with the account, plus dealer and user
            // ids when App.sSelf is set.
            FirebaseAnalytics firebaseAnalytics =
                    FirebaseAnalytics.getInstance(getActivity());
            Bundle analyticsBundle = new Bundle();
            analyticsBundle.putString("accountId", "vmedia");
            if(App.sSelf != null)
            {
                analyticsBundle.putString("dealerId", App.sSelf.getDealerId());
                analyticsBundle.putString("userId", App.sSelf.getUserId());
            }

            // Clearing mProvisionTask lets attemptProvision or a retry action start a new run.
            mCancelRunner.cancel();
            mAnimDrawable.stop();
            if(mSnackbar != null)
            {
                mSnackbar.dismiss();
            }
            mProvisionTask = null;

            // The null test comes first and short-circuits, so the numeric comparisons never unbox
            // null. Any code above 20029 also lands here, while unlisted codes such as 20015 or
            // 401 fall through to the final unknown branch.
            if(errorCode == null || errorCode == -1 || errorCode == 20002 || errorCode == 20003 ||
                    errorCode == 20004 || errorCode == 20005 || errorCode == 20006 ||
                    errorCode == 20009 || errorCode == 20010 || errorCode == 20011 ||
                    errorCode == 20012 || errorCode == 20014 || errorCode == 20021 ||
                    errorCode == 20023 || errorCode > 20029)
            {
                analyticsBundle.putString("reason", "failed: " + errorCode);
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);
                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, Snackbar.LENGTH_INDEFINITE);
                // Retry re-runs with the stored code; after two retries the action instead
                // restarts SetupCameraActivity with that code and finishes this activity.
                if(mRetryCount < 2)
                {
                    mSnackbar.setAction(R.string.retry, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mRetryCount++;
                            mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                            mProvisionTask.execute(true);
                        }
                    });
                }
                else
                {
                    mSnackbar.setAction(R.string.wifi_config_startover, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
                            intent.putExtra("qr_string", mQrString);
                            startActivity(intent);
                            getActivity().finish();
                        }
                    });
                }
                mSnackbar.show();
            }
            else if(errorCode == 400)
            {
                analyticsBundle.putString("reason", "invalid qr code");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);
                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed_invalid_qr, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.manual_entry, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showDataInputDialog(mQrString);
                    }
                });
                mSnackbar.show();
            }
            else if(errorCode == 20013)
            {
                analyticsBundle.putString("reason", "owned by another user");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);
                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.camera_provisioned_to_others, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.contact_dealer, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), DealerInfoActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                mSnackbar.show();
            }
            else if(errorCode == 20018 || errorCode == 20022)
            {
                analyticsBundle.putString("reason", "owned by another user");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);
                mImageView.setImageResource(R.drawable.failure_provision);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.camera_provisioned_to_others, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.contact_dealer, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), DealerInfoActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
                mSnackbar.show();
            }
            else if(errorCode == 0 || errorCode == 20007 || errorCode == 20008 || errorCode == 20017 ||
                    errorCode == 20020 || errorCode == 20024 || errorCode == 20029)
            {
                firebaseAnalytics.logEvent("camera_provisioning_success", analyticsBundle);

                // Success
                mImageView.setImageResource(R.drawable.camera_success);
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_complete, Snackbar.LENGTH_INDEFINITE);
                mSnackbar.setAction(R.string.next_step, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The device id read during registration is handed on so the naming step
                        // edits the same device.
                        NameCameraStep nameCameraStep = new NameCameraStep();
                        nameCameraStep.setDeviceId(mDeviceId);
                        // Committing while allowing state loss lets the transaction go through
                        // even if the fragment state was already saved.
                        getParentFragmentManager().beginTransaction()
                                .replace(R.id.content_detail, nameCameraStep, "name_camera")
                                .addToBackStack("name_camera")
                                .commitAllowingStateLoss();
                    }
                });
                mSnackbar.show();
                // Kick off camera IP retrieval for 1 minute.
                final CameraDiscovery cameraDiscovery =
                        CameraDiscovery.getInstance(getActivity());
                cameraDiscovery.startDiscovery(60000L);
            }
            else
            {
                analyticsBundle.putString("reason", "unknown");
                firebaseAnalytics.logEvent("camera_provisioning_failed", analyticsBundle);
                // Unknown error.
                // Failed to provision camera
                mSnackbar = StyledSnackbar.make(mImageView, R.string.provision_camera_failed, Snackbar.LENGTH_INDEFINITE);
                // Same retry limit as the listed-failure branch, driven by the same mRetryCount.
                if(mRetryCount < 2)
                {
                    mSnackbar.setAction(R.string.retry, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            mRetryCount++;
                            mProvisionTask = new ProvisionTask(mTaskExecutor, mQrString);
                            mProvisionTask.execute(true);
                        }
                    });
                }
                else
                {
                    mSnackbar.setAction(R.string.wifi_config_startover,
                            new View.OnClickListener()
                            {
                                @Override
                                public void onClick(View v)
                                {
                                    Intent intent = new Intent(getActivity(),
                                            SetupCameraActivity.class);
                                    intent.putExtra("qr_string", mQrString);
                                    startActivity(intent);
                                    getActivity().finish();
                                }
                            });
                }

                mSnackbar.show();
            }
        }
    }
}
