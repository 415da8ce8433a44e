/*
 * Shows a dialog of seven trouble checkboxes and an all/any radio pair, restores them from the
 * wizard's JSON data and writes them back as booleans plus a "mask" of "and" or "or". The mSet
 * flag decides which mask is the default and which radio label is marked recommended. The positive
 * button stays enabled only while at least one checkbox is ticked; onCheckedChanged checks this
 * again on every checkbox change. Previous, next and finish all save the current state before
 * moving on; cancel does not.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemTroublePickerStep extends WizardStep implements CompoundButton.OnCheckedChangeListener
{
   /**
    * Chooses the default mask: true favours "or", false favours "and".
    */
   private final boolean mSet;
   private CheckBox mLowBatt, mAcFail, mCellFail, mCommFail, mEthFail, mWifiFail, mTamper;
   private RadioButton mAll, mAny;
   private AlertDialog mAlert;
   private Button mButton;

   public SystemTroublePickerStep(Context context, boolean set)
   {
      super(context);
      mSet = set;
   }

   @Override
   public void destroyStep()
   {
      if (mAlert != null)
      {
         mAlert.dismiss();
         mAlert = null;
      }
   }

   private void init(View view)
   {
      mAll = view.findViewById(R.id.all);
      mAny = view.findViewById(R.id.any);
      mAcFail = view.findViewById(R.id.ac_fail);
      mCellFail = view.findViewById(R.id.cell_fail);
      mCommFail = view.findViewById(R.id.comm_fail);
      mEthFail = view.findViewById(R.id.eth_fail);
      mLowBatt = view.findViewById(R.id.low_batt);
      mWifiFail = view.findViewById(R.id.wifi_fail);
      mTamper = view.findViewById(R.id.tamper);

      JSONObject json = Wizard.getJsonData();

      // optBoolean gives false for missing keys, so a fresh wizard starts with every box clear and
      // the positive button disabled.
      mLowBatt.setChecked(json.optBoolean("lowBatt"));
      mAcFail.setChecked(json.optBoolean("acFail"));
      mCommFail.setChecked(json.optBoolean("commFail"));
      mCellFail.setChecked(json.optBoolean("cellFail"));
      mEthFail.setChecked(json.optBoolean("ethernetFail"));
      mWifiFail.setChecked(json.optBoolean("wifiFail"));
      mTamper.setChecked(json.optBoolean("tampered"));

      // A null default lets TextUtils.isEmpty treat a missing key the same as an empty value.
      String mask = json.optString("mask", null);
      if (mSet)
      {
         // With mSet, a missing, empty or "or" mask selects any and every other string selects
         // all, so even an unknown value still checks one radio.
         if (TextUtils.isEmpty(mask) || "or".equals(mask))
         {
            mAny.setChecked(true);
         }
         else
         {
            mAll.setChecked(true);
         }

         mAny.setText(R.string.mask_or_recommended);
         mAll.setText(R.string.mask_and);
      }
      else
      {
         // Without mSet the default flips: a missing, empty or "and" mask selects all, and any
         // other value selects any.
         if (TextUtils.isEmpty(mask) || "and".equals(mask))
         {
            mAll.setChecked(true);
         }
         else
         {
            mAny.setChecked(true);
         }

         mAny.setText(R.string.mask_or);
         mAll.setText(R.string.mask_and_recommended);
      }

      // Listeners are attached only after the restored checks are set, so those setChecked calls
      // do not reach onCheckedChanged before mButton exists.
      mAcFail.setOnCheckedChangeListener(this);
      mCellFail.setOnCheckedChangeListener(this);
      mCommFail.setOnCheckedChangeListener(this);
      mEthFail.setOnCheckedChangeListener(this);
      mLowBatt.setOnCheckedChangeListener(this);
      mWifiFail.setOnCheckedChangeListener(this);
      mTamper.setOnCheckedChangeListener(this);
   }

   /**
    * Returns true when any of the seven checkboxes is ticked; the radio buttons play no part.
    */
   private boolean maybeEnableButton()
   {
      return (mAcFail.isChecked() ||
              mTamper.isChecked() ||
              mWifiFail.isChecked() ||
              mCellFail.isChecked() ||
              mCommFail.isChecked() ||
              mEthFail.isChecked() ||
              mLowBatt.isChecked());
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   {
      // Checkbox changes arrive only once the dialog is on screen, after the show listener has set
      // mButton.
      mButton.setEnabled(maybeEnableButton());
   }

   @Override
   public void showStep()
   {
      View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_trouble_picker, null, false);
      init(view);

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setCancelable(false);
      builder.setTitle(R.string.dialog_trouble_mask_title);
      builder.setView(view);

      if (!mIsFirstStep)
      {
         builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
            updateJsonData();

            if (mListener != null)
            {
               mListener.showPreviousWizardStep();
            }

            mAlert = null;
         });
      }

      builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
         mAlert = null;

         if (mListener != null)
         {
            mListener.cancelWizard();
         }
      });

      if (mIsLastStep)
      {
         builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
            updateJsonData();

            if (mListener != null)
            {
               mListener.wizardComplete();
            }

            mAlert = null;
         });
      }
      else
      {
         builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
            updateJsonData();

            if (mListener != null)
            {
               mListener.showNextWizardStep();
            }

            mAlert = null;
         });
      }

      mAlert = builder.create();
      mAlert.setOnShowListener(dialog -> {
         // Same test as on each checkbox change, so restored selections enable the button at once.
         mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
         mButton.setEnabled(maybeEnableButton());
      });
      mAlert.show();
   }

   @Override
   protected void updateJsonData()
   {
      JSONObject json = Wizard.getJsonData();

      try
      {
         json.put("lowBatt", mLowBatt.isChecked());
         json.put("acFail", mAcFail.isChecked());
         json.put("commFail", mCommFail.isChecked());
         json.put("cellFail", mCellFail.isChecked());
         json.put("ethernetFail", mEthFail.isChecked());
         json.put("wifiFail", mWifiFail.isChecked());
         json.put("tampered", mTamper.isChecked());

         // init always checks one radio, so the mask is always written, and anything but any is
         // saved as "and".
         if (mAny.isChecked())
         {
            json.put("mask", "or");
         }
         else
         {
            json.put("mask", "and");
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }
}
