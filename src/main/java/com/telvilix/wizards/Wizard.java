package com.telvilix.wizards;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs an ordered list of steps. Each step reports back through WizardStepListener, and this class
 * moves the current index and notifies the WizardCompleteListener.
 */
public class Wizard implements WizardStepListener {

    /**
     * Internal representation of all WizardSteps
     */
    private final ArrayList<WizardStep> mSteps;
    /**
     * Current index for mSteps ArrayList
     */
    private int mCurrentStepIndex;
    /**
     * Listener instance for WizardCompleteListener
     */
    private WizardCompleteListener mListener;
    /**
     * Common JSONObject to store information shared by different WizardSteps
     */
    private static JSONObject sJsonData;

    /**
     * Static, so every Wizard instance shares one data object. It is null after destroy() until
     * setJsonData is called again.
     */
    public static JSONObject getJsonData() {
        return sJsonData;
    }

    public static void setJsonData(JSONObject json) {
        sJsonData = json;
    }

    /**
     * Constructor
     */
    public Wizard() {
        mSteps = new ArrayList<>();
        // -1 means no step has been shown yet, so the first showNextWizardStep advances to index
        // 0.
        mCurrentStepIndex = - 1;
    }

    /**
     * Add a WizardStep at the end
     * @param step
     */
    public void addWizardStep(WizardStep step) {
        if (step != null) {
            // Duplicates are detected with equals and ignored, so a step appears at most once.
            if (!mSteps.contains(step)) {
                step.setWizardStepListener(this);
                step.setWizard(this);
                mSteps.add(step);
                setFirstAndLast();
            }
        }
    }

    /**
     * Add a WizardStep at a specified index
     * @param index
     * @param step
     */
    public void addWizardStep(int index, WizardStep step) {
        if (step != null) {
            if (! mSteps.contains(step)) {
                step.setWizardStepListener(this);
                step.setWizard(this);
                // Index must be between 0 and the current size inclusive, or ArrayList throws.
                mSteps.add(index, step);
                setFirstAndLast();
            }
        }
    }

    @Override
    public void cancelWizard() {
        // destroy() dismisses every step's dialog and clears the shared data before the listener
        // hears of the cancel.
        mCurrentStepIndex = -1;
        destroy();
        if (mListener != null) {
            mListener.wizardCancelled();
        }
    }

    /**
     * Removes all wizard steps
     */
    public void clearWizardSteps() {
        mSteps.clear();
    }

    /**
     * Destroys Wizard and WizardSteps to prevent memory leaks
     */
    public void destroy() {
        for (WizardStep step : mSteps) {
            step.destroyStep();
        }
        sJsonData = null;
    }

    public int getCurrentWizardStepIndex() {
        return mCurrentStepIndex;
    }

    /**
     * Get the number of wizard steps
     * @return
     */
    public int getWizardStepCount() {
        return mSteps.size();
    }

    /**
     * Get the index for this wizard step
     * @param step
     * @return
     */
    public int getWizardStepIndex(WizardStep step) {
        return mSteps.indexOf(step);
    }

    /**
     * Checks if any wizard steps have been added to the Wizard
     * @return
     */
    public boolean hasWizardSteps() {
        return mSteps.size() > 0;
    }

    /**
     * Removes a specific WizardStep from the Wizard
     * @param step
     */
    public void removeWizardStep(WizardStep step) {
        if (step == null) {
            return;
        }
        mSteps.remove(step);
        setFirstAndLast();
    }

    /**
     * Remove a wizard step at a specified index
     * @param index
     */
    public void removeWizardStep(int index) {
        mSteps.remove(index);
        setFirstAndLast();
    }

    /**
     * Sets the first and last wizard steps
     */
    private void setFirstAndLast() {
        // With one step, that step is both first and last. An empty list changes nothing. A step
        // removed earlier keeps the flags it last had.
        synchronized (mSteps) {
            int count = mSteps.size();
            int last = count - 1;
            for (int i = 0; i < count; i++) {
                WizardStep step = mSteps.get(i);
                step.setFirstStep(i == 0);
                step.setLastStep(i == last);
            }
        }
    }

    /**
     * Set a WizardCompleteListener
     * @param listener
     */
    public void setWizardCompleteListener(WizardCompleteListener listener) {
        mListener = listener;
    }

    @Override
    public void showNextWizardStep() {
        // Callers must only call this when a following step exists; the index is advanced before
        // the get.
        WizardStep step = mSteps.get(++ mCurrentStepIndex);
        step.showStep();
    }

    @Override
    public void showPreviousWizardStep() {
        WizardStep step = mSteps.get(-- mCurrentStepIndex);
        step.showStep();
    }

    /**
     * Show a specific WizardStep from the WizardSteps list
     * @param index
     */
    public void showWizardStep(int index) {
        mCurrentStepIndex = index;
        WizardStep step = mSteps.get(mCurrentStepIndex);
        step.showStep();
    }

    @Override
    public void wizardComplete() {
        if (mListener != null) {
            // The listener receives the data before cancelWizard, whose destroy() nulls sJsonData;
            // reversing the order would pass null. After this, the listener also gets
            // wizardCancelled.
            mListener.wizardComplete(sJsonData);
        }
        cancelWizard();
    }
}
