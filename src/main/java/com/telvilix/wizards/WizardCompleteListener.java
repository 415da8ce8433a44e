package com.telvilix.wizards;

import org.json.JSONObject;

/**
 * Tells the owner of a Wizard how it ended. A completed wizard is followed by wizardCancelled as
 * well, because completion tears the wizard down through cancelWizard.
 */
public interface WizardCompleteListener {

    void wizardCancelled();

    /**
     * @param data the data the steps shared through Wizard.getJsonData()
     */
    void wizardComplete(JSONObject data);
}
