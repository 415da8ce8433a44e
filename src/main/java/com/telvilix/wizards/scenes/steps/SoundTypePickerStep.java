/*
 * Shows a single-choice dialog of sound types and records the pick under "soundType" in the
 * wizard's JSON data as soon as an item is tapped. The WARNING type is offered only when the
 * device has an outdoor siren, and choosing it marks this step as the last and adds "sirenType" =
 * "outdoor" through updateJsonData. Each tap switches the positive button's label and the
 * mIsLastStep flag. The click handlers read mIsLastStep at click time, so a step built with a next
 * button can still complete the wizard.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.helix.SoundType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SoundTypePickerStep extends WizardStep
{
   private final boolean mHasOutdoorSiren;
   private int mSelectedItem = -1;
   /**
    * Holds the type shown as chosen, either restored from saved JSON or taken from the latest tap;
    * updateJsonData reads it.
    */
   private SoundType mSelectedSound = null;
   private AlertDialog mAlert;
   private Button mButton;

   public SoundTypePickerStep(Context context, boolean hasOutdoorSiren)
   {
      super(context);
      mHasOutdoorSiren = hasOutdoorSiren;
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

   @Override
   public void showStep()
   {
      JSONObject json = Wizard.getJsonData();
      ArrayList<SoundType> soundTypes = new ArrayList<>(Arrays.asList(SoundType.values()));

      // Without an outdoor siren WARNING is dropped, so list indexes shift and the trimmed types
      // array, not SoundType.values(), maps indexes back to types.
      if (!mHasOutdoorSiren) {
         soundTypes.remove(SoundType.WARNING);
      }

      final SoundType[] types = new SoundType[soundTypes.size()];
      soundTypes.toArray(types);
      CharSequence[] soundTypesArray = new CharSequence[soundTypes.size()];

      String sound = json.optString("soundType");
      for (int i = 0; i < types.length; ++i)
      {
         // The saved type is matched case-insensitively against each remaining type, so a saved
         // WARNING is not restored when the siren is absent.
         if (types[i].getJsonString().equalsIgnoreCase(sound))
         {
            mSelectedItem = i;
            mSelectedSound = types[i];
         }

         soundTypesArray[i] = mContext.getString(types[i].getStringResourceId());
      }

      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setCancelable(false);
      builder.setTitle(R.string.dialog_wizard_select_sound_type_title);
      builder.setSingleChoiceItems(soundTypesArray, mSelectedItem, (dialog, which) -> {
         mSelectedSound = types[which];
         if (mSelectedSound == SoundType.WARNING)
         {
            mIsLastStep = true;
            mButton.setText(R.string.finish_wizard);
         }
         else
         {
            // For any type other than WARNING, a device with an outdoor siren has further steps
            // while one without ends here, so both the flag and the label follow the pick.
            if (mHasOutdoorSiren) {
               mIsLastStep = false;
               mButton.setText(R.string.next_step);
            }
            else {
               mIsLastStep = true;
               mButton.setText(R.string.finish_wizard);
            }
         }

         try
         {
            // The choice is written at once, which is why the previous-step handler needs no
            // updateJsonData call.
            json.put("soundType", types[which].getJsonString());
            mButton.setEnabled(true);
         }
         catch (JSONException e)
         {
            e.printStackTrace();
         }
      } );

      if (!mIsFirstStep)
      {
         builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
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
            if (mListener != null)
            {
               updateJsonData();

               // The flag may have changed since the dialog was built. For example, tapping a
               // non-WARNING type on a device with an outdoor siren turns this finish button into
               // a next-step one.
               if (mIsLastStep)
               {
                  if (mSelectedSound == SoundType.WARNING)
                  {
                     updateJsonData();
                  }

                  mListener.wizardComplete();
               }
               else {

                  mListener.showNextWizardStep();
               }
            }

            mAlert = null;
         });
      }
      else
      {
         builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
            if (mListener != null)
            {
               updateJsonData();

               if (mIsLastStep)
               {
                  mListener.wizardComplete();
               }
               else {

                  mListener.showNextWizardStep();
               }
            }

            mAlert = null;
         });
      }

      mAlert = builder.create();
      mAlert.setOnShowListener(dialog -> {
         // Looked up after showing because the button does not exist earlier; it stays disabled
         // until a type is selected.
         mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
         mButton.setEnabled(mSelectedItem != -1);
      });
      mAlert.show();
   }

   @Override
   protected void updateJsonData()
   {
      JSONObject json = Wizard.getJsonData();

      try
      {
         // Only the WARNING choice adds a key; other choices leave any earlier "sirenType" in
         // place.
         if (mSelectedSound == SoundType.WARNING)
         {
            json.put("sirenType", "outdoor");
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }
}
