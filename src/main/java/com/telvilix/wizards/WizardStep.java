package com.telvilix.wizards;

import android.content.Context;

/**
 * Base for one screen of a Wizard. Subclasses show their UI in showStep and release it in
 * destroyStep, which Wizard calls for every step on cancel or completion.
 */
public abstract class WizardStep {

    /**
     * Wizard listener instance
     */
    protected WizardStepListener mListener;
    /**
     * Wizard instance
     */
    protected Wizard mWizard;
    /**
     * Is this the first wizard step?
     */
    protected boolean mIsFirstStep;
    /**
     * Is this the last wizard step?
     */
    protected boolean mIsLastStep;
    /**
     * Parent Android Context instance
     */
    protected final Context mContext;

    /**
     * Constructor
     * @param context
     */
    public WizardStep(Context context) {
        mContext = context;
    }

    /**
     * Perform cleanup between steps
     */
    public abstract void destroyStep();

    public Wizard getWizard() {
        return mWizard;
    }

    /**
     * Set if this is the first wizard step
     * @param isFirstStep
     */
    void setFirstStep(boolean isFirstStep) {
        // Package-private, so only Wizard sets these flags and it recomputes them on every add or
        // remove. Steps read them in showStep to choose the Previous and Finish buttons.
        mIsFirstStep = isFirstStep;
    }

    /**
     * Set if this wizard step is the last step before completion
     * @param isLastStep
     */
    void setLastStep(boolean isLastStep) {
        mIsLastStep = isLastStep;
    }

    /**
     * Set the Wizard instance
     * @param wizard
     */
    public void setWizard(Wizard wizard) {
        mWizard = wizard;
    }

    /**
     * Set a WizardStepListener
     * @param listener
     */
    void setWizardStepListener(WizardStepListener listener) {
        mListener = listener;
    }

    /**
     * Show this step in the Wizard
     */
    public abstract void showStep();

    /**
     * Update JSON data
     */
    protected void updateJsonData() {}
}
