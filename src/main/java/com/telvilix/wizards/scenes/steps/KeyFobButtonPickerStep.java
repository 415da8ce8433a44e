package com.telvilix.wizards.scenes.steps;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.telvilix.R;
import com.telvilix.enums.helix.KeyFobButton;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.wizards.Wizard;
import com.telvilix.wizards.WizardStep;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wizard step for picking the key fob button (or button combination). The choice is written into
 * the shared wizard JSON under "button" as the button's JSON string.
 */
public class KeyFobButtonPickerStep extends WizardStep {

    /**
     * Type of the fob chosen in KeyFobPickerStep, which sets it. Only that type's buttons are
     * offered; null (fobs of mixed types) offers every button.
     */
    public static ZoneDeviceType sKeyFobType;

    private AlertDialog mAlert;
    private Button mButton;
    /**
     * -1 means nothing is chosen yet, and the positive button stays disabled until a row is
     * tapped.
     */
    private int mSelectedItem = -1;

    public KeyFobButtonPickerStep(Context context) {
        super(context);
    }

    @Override
    public void destroyStep() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
    }

    @Override
    public void showStep() {
        JSONObject json = Wizard.getJsonData();

        // ANY has no fob type and is offered for every fob.
        final ArrayList<KeyFobButton> buttonList = new ArrayList<>();
        for (KeyFobButton button : KeyFobButton.values()) {
            if (button == KeyFobButton.ANY || sKeyFobType == null || button.getFobType() == sKeyFobType) {
                buttonList.add(button);
            }
        }

        final KeyFobButton[] buttons = buttonList.toArray(new KeyFobButton[0]);
        final CharSequence[] buttonNames = new CharSequence[buttons.length];
        // Read again on every show, so a row chosen earlier is still marked after Previous.
        mSelectedItem = -1;
        String stored = json.optString("button");
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i].getJsonString().equals(stored)) {
                mSelectedItem = i;
            }
            buttonNames[i] = mContext.getString(buttons[i].getStringResourceId());
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setCancelable(false);
        builder.setTitle(R.string.dialog_wizard_select_button_title);

        builder.setSingleChoiceItems(buttonNames, mSelectedItem, (dialog, which) -> {
            try {
                json.put("button", buttons[which].getJsonString());
                mSelectedItem = which;
                // mButton is assigned in the show listener below, which runs before any row can be
                // tapped.
                mButton.setEnabled(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        if (!mIsFirstStep) {
            builder.setNegativeButton(R.string.previous_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showPreviousWizardStep();
                }
                mAlert = null;
            });
        }

        builder.setNeutralButton(android.R.string.cancel, (dialog, which) -> {
            mAlert = null;
            if (mListener != null) {
                mListener.cancelWizard();
            }
        });

        if (mIsLastStep) {
            builder.setPositiveButton(R.string.finish_wizard, (dialog, which) -> {
                if (mListener != null) {
                    mListener.wizardComplete();
                }
                mAlert = null;
            });
        } else {
            builder.setPositiveButton(R.string.next_step, (dialog, which) -> {
                if (mListener != null) {
                    mListener.showNextWizardStep();
                }
                mAlert = null;
            });
        }

        mAlert = builder.create();
        // The dialog's buttons exist only once it is shown, so the positive button is looked up
        // here.
        mAlert.setOnShowListener(dialog -> {
            mButton = mAlert.getButton(DialogInterface.BUTTON_POSITIVE);
            mButton.setEnabled(mSelectedItem != -1);
        });
        mAlert.show();
    }
}
