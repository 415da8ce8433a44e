/*
 * Shows a single-choice dialog listing the device's other scenes, read from the scenes content
 * provider sorted by name, and stores the chosen scene's _id as "sceneId" in the wizard's JSON
 * data. showStep opens a cursor that stays open while the dialog is up. It must stay open because
 * the selected list index is also the cursor position that updateJsonData later moves to.
 * Previous, next and finish run updateJsonData before destroyStep, since destroyStep closes that
 * cursor.
 */
package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneNumberPickerStep extends WizardStep
{
   private final String mDeviceId;
   private final int mSceneId;
   /**
    * Index into both the dialog list and the cursor; -1 means nothing is chosen, which keeps the
    * positive button disabled.
    */
   private int mSelectedItem = -1;
   private AlertDialog mAlert;
   private Button mButton;
   private Cursor mCursor;

   public SceneNumberPickerStep(Context context, String deviceId, int sceneId)
   {
      super(context);
      mDeviceId = deviceId;
      mSceneId = sceneId;
   }

   @Override
   public void destroyStep()
   {
      if (mAlert != null)
      {
         mAlert.dismiss();
         mAlert = null;
      }
      if (mCursor != null) {
         mCursor.close();
      }
   }

   @Override
   public void showStep()
   {
      ArrayList<String> scenes = new ArrayList<>();

      // Selects scenes of the same device except this step's own scene, so a scene cannot pick
      // itself.
      mCursor = mContext.getContentResolver().query(HelixScenesTable.CONTENT_URI, new String[] { "_id", "scene_name" }, "device_id_fkey = ? AND _id != ?", new String[] { mDeviceId, String.valueOf(mSceneId) }, "scene_name");
      if (mCursor != null)
      {
         JSONObject json = Wizard.getJsonData();

         if (mCursor.moveToFirst())
         {
            int sceneId = json.optInt("sceneId", -1);

            do
            {
               // Rows are added in cursor order, so the cursor position doubles as the list index
               // of a scene saved earlier under "sceneId".
               if (mCursor.getInt(mCursor.getColumnIndex("_id")) == sceneId)
               {
                  mSelectedItem = mCursor.getPosition();
               }

               scenes.add(mCursor.getString(mCursor.getColumnIndex("scene_name")));
            }
            while (mCursor.moveToNext());

            // A lone scene is chosen automatically: one matching row gives index 0, so the
            // positive button starts enabled.
            if (mCursor.getCount() == 1)
            {
               mSelectedItem = 0;
            }
         }

         CharSequence[] scenesArray = new CharSequence[scenes.size()];
         scenes.toArray(scenesArray);

         AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
         builder.setSingleChoiceItems(scenesArray, mSelectedItem, (dialog, which) -> {
            mSelectedItem = which;
            // mButton is set in the show listener, which runs before the user can tap an item.
            mButton.setEnabled(true);
         });
         builder.setCancelable(false);
         builder.setTitle(R.string.dialog_wizard_select_scene_title);

         if (!mIsFirstStep)
         {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
               updateJsonData();

               if (mListener != null)
               {
                  mListener.showPreviousWizardStep();
               }

               // The dialog dismisses itself on a button press, so mAlert is cleared first and
               // destroyStep then only closes the cursor.
               mAlert = null;
               destroyStep();
            });
         }

         builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;

            if (mListener != null)
            {
               mListener.cancelWizard();
            }

            destroyStep();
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
               destroyStep();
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
               destroyStep();
            });
         }

         mAlert = builder.create();
         mAlert.setOnShowListener(dialog -> {
            // The positive button exists only once the dialog is shown, so it is looked up here
            // and enabled only when a scene is already selected.
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
         });
         mAlert.show();
      }
   }

   @Override
   protected void updateJsonData()
   {
      JSONObject json = Wizard.getJsonData();

      try
      {
         // moveToPosition(-1) returns false, so with no selection any existing "sceneId" is left
         // as it was.
         if (mCursor != null && mCursor.moveToPosition(mSelectedItem))
         {
            json.putOpt("sceneId", mCursor.getInt(mCursor.getColumnIndex("_id")));
         }
      }
      catch (JSONException e)
      {
         e.printStackTrace();
      }
   }
}
