package com.telvilix.wizards;

/**
 * How a WizardStep reports the user's choice of button back to its Wizard.
 */
public interface WizardStepListener {

    /**
     * Leave the wizard without completing it.
     */
    void cancelWizard();

    /**
     * Show the step after the current one.
     */
    void showNextWizardStep();

    /**
     * Show the step before the current one.
     */
    void showPreviousWizardStep();

    /**
     * The last step was finished; the shared data is complete.
     */
    void wizardComplete();
}
