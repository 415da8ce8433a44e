package com.telvilix.activities;

import androidx.annotation.NonNull;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

/**
 * Listens for in-app update install state changes for {@link MainActivity}.
 */
class UpdateStateListener implements InstallStateUpdatedListener {

    /**
     * Keeps a reference to the activity until the listener unregisters itself.
     */
    final MainActivity activity;

    /**
     * Constructor.
     * @param activity The calling activity, used for callbacks.
     */
    UpdateStateListener(@NonNull MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateUpdate(@NonNull InstallState state) {

        int installStatus = state.installStatus();

        switch (installStatus) {

            // Falls through after prompting, so the listener is also removed on DOWNLOADED.
            case InstallStatus.DOWNLOADED : // Prompt the user to install the downloaded update.
                activity.completeUpdate();
                // Fall through.

            case InstallStatus.CANCELED     :
            case InstallStatus.FAILED       :
            case InstallStatus.INSTALLED    :
                // Unregister this class so all resources may be freed as soon as possible.
                activity.mAppUpdateMan.unregisterListener(this);
                break;

            // Intermediate states keep the listener registered.
            case InstallStatus.PENDING       :
            case InstallStatus.DOWNLOADING   :
            case InstallStatus.INSTALLING    :
            case InstallStatus.UNKNOWN       :
            default                          :
                break;
        }
    }
}
