/*
 * Drives Wi-Fi setup of a camera from a whitespace-separated QR string holding brand, serial and
 * verify code. It runs two paths at once: the cloud SDK's Wi-Fi config and an access-point
 * configurator chosen by API level. Both report through one callback. The first report that the
 * device is registered ends a 90-second countdown early. The countdown's finish handler either
 * shows success, with an action to go to provisioning or close the activity, or shows failure
 * options (retry, manual serial/code entry, proceed). The setters must run before the view is
 * created, because onViewCreated parses mQrString.
 */
package com.telvilix.fragments.cameras.ezviz;

import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.telvilix.R;
import com.telvilix.util.CameraDiscovery;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;
import com.videogo.openapi.EZConstants;
import com.videogo.openapi.EZGlobalSDK;
import com.videogo.openapi.EZOpenSDKListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class SetupCameraWifiStep2 extends Fragment implements View.OnClickListener
{

  private static final String TAG = "SetupCameraWifiStep2";

  private final AtomicBoolean       mConnected  = new AtomicBoolean();
  /**
   * Both the SDK and the configurator call this callback, and `synchronized` serialises their
   * calls. `getAndSet` lets only the first registration report through. The timer is cancelled and
   * `onFinish` is called by hand so the result shows at once rather than after 90 seconds.
   */
  private final EZOpenSDKListener.EZStartConfigWifiCallback mConfigCallback = new EZOpenSDKListener.EZStartConfigWifiCallback()
  {
    @Override
    public synchronized void onStartConfigWifiCallback(String serial, EZConstants.EZWifiConfigStatus status)
    {
      // Reports for other serials are ignored, and the case of the serial is not compared. mSerial
      // is only set once onViewCreated has parsed the QR string.
      if (!mSerial.equalsIgnoreCase(serial))
        return;

      if (status == EZConstants.EZWifiConfigStatus.DEVICE_PLATFORM_REGISTED)
      {
        if (mConnected.getAndSet(true))
          return;
        if (mCountDownTimer != null)
        {
          mCountDownTimer.cancel();
          mCountDownTimer.onFinish();
        }
      }
    }
  };
  /**
   * Success UI, posted rather than run inline by the countdown's finish handler; onDestroy cancels
   * it if it is still pending.
   */
  private final HandledRunnable mNextStepRunner = new HandledRunnable()
  {
    @Override
    public void run()
    {
      mSnackbar = StyledSnackbar.make(mImageView, R.string.wifi_setup_complete, Snackbar.LENGTH_INDEFINITE);
      if (mDoProvision)
        mSnackbar.setAction(R.string.next_step, v -> gotoNextStep());
      else
        mSnackbar.setAction(R.string.keypad_done, v -> getActivity().finish());

      mAnimDrawable.stop();
      mImageView.setImageResource(R.drawable.camera_success);
      mInstructions.setVisibility(View.GONE);
      mSnackbar.show();
    }
  };

  private String mBrand;
  private String mSerial;
  private String mVerifyCode;
  private String mSSID;
  private String mPassword;
  private String mQrString;

  private boolean mDoProvision;

  private ImageView mImageView;
  private TextView  mInstructions;
  private LinearLayout mOptions;

  private WifiConfigurator     mWifiConfig;
  private AnimationDrawable    mAnimDrawable;
  private CountDownTimer       mCountDownTimer;
  private AlertDialog          mAlert;
  private Button mButton;
  private Button mProceed;
  private Snackbar mSnackbar;

  /**
   * Passes on the current mQrString, which may have been rebuilt from the manual-entry dialog, so
   * provisioning uses the serial and code that actually connected.
   */
  private void gotoNextStep()
  {
    ProvisionCameraStep step = new ProvisionCameraStep();
    step.setQrString(mQrString);
    getParentFragmentManager()
        .beginTransaction()
        .replace(R.id.content_detail, step, "provision_camera")
        .addToBackStack("provision_camera")
        .commitAllowingStateLoss();
  }

  @Override
  public void onClick(View v)
  {
    final int id = v.getId();
    if (id == R.id.retry)
      startConfig();
    else if (id == R.id.verify)
      showDataInputDialog(mQrString);
    else if (id == R.id.proceed)
      gotoNextStep();
  }

  @Override
  public void onCreate(Bundle icicle)
  {
    super.onCreate(icicle);
    // The instance is retained, so the values from the setters and the running timer and
    // configurator survive a configuration change.
    setRetainInstance(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_setup_camera_wifi_step_2, container, false);
  }

  @Override
  public void onDestroy()
  {
    // Dialogs, snackbar and timer are torn down first, so no callback can touch the UI after
    // destruction.
    if (mAlert != null)
    {
      mAlert.dismiss();
      mAlert = null;
    }

    if (mSnackbar != null)
    {
      mSnackbar.dismiss();
      mSnackbar = null;
    }

    if (mCountDownTimer != null)
    {
      mCountDownTimer.cancel();
      mCountDownTimer = null;
    }

    mNextStepRunner.cancel();
    // Configuration is stopped before asking for the original network back; otherwise the
    // configurator could keep the device on the camera's network.
    stopConfig();
    if (mWifiConfig != null)
      mWifiConfig.reconnectToOriginal();
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    // Brand, serial and verify code are not saved, because onViewCreated derives them again from
    // qrString.
    bundle.putString("qrString", mQrString);
    bundle.putString("ssid", mSSID);
    bundle.putString("password", mPassword);
    bundle.putInt("provision", mDoProvision ? 1 : 0);
    super.onSaveInstanceState(bundle);
  }

  @Override
  public void onViewCreated(View view, Bundle icicle)
  {
    
    CameraDiscovery.getInstance(getActivity()).stopDiscovery();

    mImageView = view.findViewById(R.id.connecting);
    mInstructions = view.findViewById(R.id.instructions);
    mOptions = view.findViewById(R.id.options);

    Button button = view.findViewById(R.id.retry);
    button.setOnClickListener(this);

    button = view.findViewById(R.id.verify);
    button.setOnClickListener(this);

    mProceed = view.findViewById(R.id.proceed);
    mProceed.setOnClickListener(this);

    // Restored values take precedence over anything set through the setters.
    if (icicle != null)
    {
      if (icicle.containsKey("qrString"))
        mQrString = icicle.getString("qrString");
      if (icicle.containsKey("ssid"))
        mSSID = icicle.getString("ssid");
      if (icicle.containsKey("password"))
        mPassword = icicle.getString("password");
      if (icicle.containsKey("provision"))
        mDoProvision = icicle.getInt("provision") == 1;
    }

    // At least three tokens are required. The manual dialog joins the fields with "\r", which
    // `\s+` also matches, so for example "brand\rSERIAL\rCODE" splits back into the same three
    // fields.
    String[] cameraInfo = mQrString.split("\\s+");
    mBrand = cameraInfo[0];
    mSerial = cameraInfo[1];
    mVerifyCode = cameraInfo[2];

    // The 1500 ms delay lets the screen settle. The visibility check skips the start if the user
    // has already left.
    new HandledRunnable()
    {
      @Override
      public void run()
      {
        if (isVisible())
          startConfig();
      }
    }.executeDelayed(1500);
  }

  public void setDoProvision(boolean provision)
  {
    mDoProvision = provision;
  }

  public void setPassword(String password)
  {
    mPassword = password;
  }

  public void setQrString(String qrString)
  {
    mQrString = qrString;
  }

  public void setSSID(String ssid)
  {
    mSSID = ssid;
  }

  /**
   * Fields are pre-filled from the QR string only when it contains one of the two brand markers.
   * Otherwise both fields start empty and the current brand is kept.
   */
  private void showDataInputDialog(String qrString)
  {
    AlertDialog.Builder builder;
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    View dialogView;
    final TextInputEditText serialNumber;
    final TextInputEditText verifyCode;
    String brand = mBrand;

    dialogView = inflater.inflate(R.layout.dialog_add_camera_input, null);
    serialNumber = dialogView.findViewById(R.id.serial_number);
    verifyCode = dialogView.findViewById(R.id.verification_code);

    TextWatcher textWatcher = new TextWatcher()
    {
      @Override
      public void afterTextChanged(Editable s)
      {
        // mButton is only assigned in the show listener, so this watcher depends on the dialog
        // already being shown.
        mButton.setEnabled(!TextUtils.isEmpty(serialNumber.getText()) && !TextUtils.isEmpty(verifyCode.getText()));
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
    };

    builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);
    builder.setTitle(R.string.dlg_manual_data_input_title);
    builder.setView(dialogView);
    builder.setNegativeButton(android.R.string.cancel, null);

    if (qrString.contains("ezviz") || qrString.contains("alula"))
    {
      String[] split = qrString.split("\\s+");
      if (split.length > 1)
        serialNumber.setText(split[1]);
      if (split.length > 2)
        verifyCode.setText(split[2]);
      brand = split[0];
    }

    // The watchers are attached after the pre-filling setText calls, so those calls cannot reach
    // mButton before it exists.
    serialNumber.addTextChangedListener(textWatcher);
    verifyCode.addTextChangedListener(textWatcher);

    final String tmpBrand = brand;
    builder.setPositiveButton(R.string.retry, (di, i) ->
    {
      mBrand = tmpBrand;
      mSerial = serialNumber.getText().toString();
      mVerifyCode = verifyCode.getText().toString();
      // The fields are joined with "\r" separators, so the split in onViewCreated can parse the
      // rebuilt string again.
      mQrString = mBrand + "\r" + mSerial + "\r" + mVerifyCode;
      startConfig();
    });

    mAlert = builder.create();
    // The positive button only exists after the dialog is shown. Its initial enabled state is set
    // here; after that the watcher keeps it in step with the fields.
    mAlert.setOnShowListener(di ->
    {
      mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
      mButton.setEnabled(!TextUtils.isEmpty(serialNumber.getText()) && !TextUtils.isEmpty(verifyCode.getText()));
    });
    mAlert.show();
  }

  private void startConfig()
  {
    // The previous attempt is stopped and the flag cleared first, so a retry starts from a clean
    // state and a stale callback cannot end the new countdown.
    stopConfig();
    if (mCountDownTimer != null)
      mCountDownTimer.cancel();
    mConnected.set(false);
    mImageView.setImageResource(R.drawable.connect_wifi);
    // The cast requires the connect_wifi resource to be an animation drawable.
    mAnimDrawable = (AnimationDrawable) mImageView.getDrawable();
    mAnimDrawable.start();
    mInstructions.setText(R.string.place_device_near_camera);
    mOptions.setVisibility(View.GONE);

    mSnackbar = StyledSnackbar.make(mImageView, R.string.configuring_camera, Snackbar.LENGTH_INDEFINITE);
    mSnackbar.show();

    if (Build.VERSION.SDK_INT >= 29)
      mWifiConfig = new WifiConfiguratorV29(getActivity(), mConfigCallback);
    else
      mWifiConfig = new WifiConfiguratorV22(getActivity(), mConfigCallback);

    // Both paths get the same callback, so whichever sees registration first wins.
    EZGlobalSDK.getInstance().startConfigWifi(getActivity(), mSerial, mSSID, mPassword, mConfigCallback);
    mWifiConfig.startAPConfigWifiWithSsid(mBrand, mSSID, mPassword, mSerial, mVerifyCode);

    // The tick interval is unused; only the finish handler matters, and the registration callback
    // may call it directly.
    mCountDownTimer = new CountDownTimer(90000, 1000)
    {
      @Override
      public void onFinish()
      {
        stopConfig();

        if (mConnected.get())
        {
          // On success the device is moved back to an internet network before the success UI is
          // posted.
          if (mWifiConfig != null)
            mWifiConfig.reconnectToOriginal();
          mNextStepRunner.execute();
        }
        else
        {
          mAnimDrawable.stop();
          mImageView.setImageResource(R.drawable.failure_wifi);
          mInstructions.setText(R.string.wifi_setup_not_confirmed);
          mOptions.setVisibility(View.VISIBLE);
          // Proceed is offered after a failure only when provisioning was requested.
          if (mDoProvision)
            mProceed.setVisibility(View.VISIBLE);
          else
            mProceed.setVisibility(View.GONE);

          mSnackbar.dismiss();
        }
      }

      @Override
      public void onTick(long millisUntilFinished)
      {
      }
    };
    mCountDownTimer.start();
  }

  private void stopConfig()
  {
    // The null check lets this run before the first configurator exists. The SDK config is stopped
    // unconditionally.
    if (mWifiConfig != null)
    {
      mWifiConfig.stopAPConfigWifiWithSsid();
      mWifiConfig.stopQueryDeviceStatusFromPlatform();
    }

    EZGlobalSDK.getInstance().stopConfigWiFi();
  }
}
