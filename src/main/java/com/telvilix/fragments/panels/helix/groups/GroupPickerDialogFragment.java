/*
 * Shows a non-cancelable dialog with a custom item-groups title whose body hosts a
 * GroupPickerListFragment, handing it the device id, tags, item id and URI set on this dialog. The
 * setters must run before the dialog's view is created, because the values are copied into the
 * child only when it is first added.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.telvilix.R;

public class GroupPickerDialogFragment extends DialogFragment {
    protected String mDeviceId;
    protected Uri mUri;
    private String mTags;
    private long mItemId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the setter values across configuration changes, since they
        // are not saved to the bundle.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View titleView = inflater.inflate(R.layout.dialog_custom_title, null);
        final TextView titleText = titleView.findViewById(R.id.title);
        titleText.setText(R.string.item_groups);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleView);
        builder.setCancelable(false);
        // A null listener means Done only dismisses the dialog.
        builder.setPositiveButton(R.string.keypad_done, null);
        return builder.create();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_group_picker, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        final FragmentManager fm = getChildFragmentManager();
        final GroupPickerListFragment fragment =
                (GroupPickerListFragment) fm.findFragmentById(R.id.picker_frame);

        // The child list is created and fed only when none exists yet; after recreation the child
        // manager already holds it, so later setter values do not reach it.
        if (fragment == null) {
            final GroupPickerListFragment frag = new GroupPickerListFragment();
            frag.setDeviceId(mDeviceId);
            // Fields are assigned directly because they are package-private in the list fragment.
            frag.mTags = mTags;
            frag.mItemId = mItemId;
            frag.mUri = mUri;
            fm.beginTransaction()
                    .replace(R.id.picker_frame, frag, "group_picker_list")
                    .commitAllowingStateLoss();

        }

        final AlertDialog dialog = (AlertDialog) getDialog();
        // The layout inflated in onCreateView becomes the AlertDialog's content, so the picker
        // frame sits under the custom title.
        dialog.setView(view);
        // Back presses and outside touches are both blocked, leaving Done as the only way to close
        // the dialog.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
    }

    public void setDeviceId(String ss) {
        mDeviceId = ss;
    }

    public void setItemId(long ll) {
        mItemId = ll;
    }

    public void setTags(String ss) {
        mTags = ss;
    }

    public void setUri(Uri u) {
        mUri = u;
    }
}
