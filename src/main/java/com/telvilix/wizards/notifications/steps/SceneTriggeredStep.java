/*
 * Shows a single-option dialog asking whether to be notified when a scene is triggered, titled
 * with the scene's name from the scenes table. Its buttons hand control back to the wizard through
 * the listener. Previous appears only when this is not the first step, Cancel always appears, and
 * the positive button reads Finish or Next depending on whether this is the last step. When the
 * factory builds it, it is the wizard's only step, so it shows Cancel and Finish.
 */
package com.telvilix.wizards.notifications.steps;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.content.HelixScenesTable;
import com.telvilix.enums.helix.PushNoticeOptions;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.Arrays;

public class SceneTriggeredStep extends WizardStep {

    /**
     * AlertDialog instance
     */
    private AlertDialog mAlert;
    /**
     * Current state of the push options
     */
    private boolean[] mSelectedItems;
    /**
     * Helix device ID
     */
    private final String mDeviceId;
    /**
     * Index of the item
     */
    private final int mSceneId;

    /**
     * Constructor
     * @param context
     * @param deviceId
     * @param sceneId
     */
    public SceneTriggeredStep(Context context, String deviceId, int sceneId) {
        super(context);
        mDeviceId = deviceId;
        mSceneId = sceneId;
        mSelectedItems = new boolean[] { true };
    }

    @Override
    public void destroyStep() {
        // Reached from Wizard.destroy on cancel or completion; a null mAlert means there is
        // nothing left to dismiss.
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        // Looks the scene up by its alt_id column, not _id, within the given device.
        Cursor cursor = mContext.getContentResolver().query(HelixScenesTable.CONTENT_URI, new String[]{ "scene_name" }, "device_id_fkey = ? AND alt_id = ?", new String[]{mDeviceId, String.valueOf(mSceneId)}, null);
        String sceneName = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                sceneName = cursor.getString(cursor.getColumnIndex("scene_name"));
            }
            cursor.close();
        }

        // Falls back to a numbered placeholder. For example, scene id 7 with no row or an empty
        // name yields unknown_scene formatted with "7".
        if (TextUtils.isEmpty(sceneName)) {
            sceneName = mContext.getString(R.string.unknown_scene, String.valueOf(mSceneId));
        }

        Wizard.getJsonData();

        // There is only one option, so the dialog lists a single checkbox and mSelectedItems has
        // length 1.
        PushNoticeOptions[] pushOptions = new PushNoticeOptions[] { PushNoticeOptions.SCENE_TRIGGERED };
        int count = pushOptions.length;
        String[] itemList = new String[count];
        mSelectedItems = new boolean[count];

        Arrays.fill(mSelectedItems, false);
        for (int i = 0; i < count; i ++) {
            PushNoticeOptions option = pushOptions[i];
            int id = option.getStringResourceId();
            String item = mContext.getString(id);
            itemList[i] = item;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The dialog is not cancelable, so back or an outside tap cannot close it; every exit goes
        // through one of the buttons below.
        builder.setCancelable(false);
        // Update the title to the appropriate scene name
        builder.setTitle(mContext.getString(R.string.receive_push, sceneName));
        // Toggling only records the choice in mSelectedItems; unlike the zone and Z-Wave pickers,
        // this step writes nothing into the wizard's shared JSON.
        builder.setMultiChoiceItems(itemList, mSelectedItems, (dialog, which, isChecked) -> mSelectedItems[which] = isChecked);

        // Only add the previous button if we have a previous step
        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }
        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            // mAlert is cleared before cancelWizard, so the destroyStep it triggers finds nothing
            // to dismiss; the button click itself closes the dialog.
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        // If this is the last step, change the next button to a finish button
        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                if (mListener != null) {
                    // wizardComplete passes the shared JSON to the completion listener and then
                    // cancels the wizard, which runs destroyStep here while mAlert is still set.
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        }
        else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }

        // Kept in mAlert so that destroyStep can dismiss the dialog if the wizard is torn down
        // while it is showing.
        mAlert = builder.create();
        mAlert.show();
    }
}
