/*
 * Shows a list of non-suspended systems from the devices content provider. In dialog mode it
 * reports the picked device id through OnSystemSelectedListener and closes; subclasses show it as
 * an embedded list instead. Two cursor loaders feed the one SystemsCursorAdapter: loader 0 loads
 * every eligible system and loader 1 loads those matching the search box. Typing stores the text
 * in mSearchTerms and swaps loaders through maybeSearch. onLoadFinished then binds the cursor and
 * decides whether the search box stays visible.
 */
package com.telvilix.fragments;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.R;
import com.telvilix.adapters.SystemsCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.util.Features;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.RecyclerSectionItemDecoration;
import com.telvilix.widgets.StyledSnackbar;

public class SystemListDialogFragment extends CustomListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        DevicesTable {
    private final static int DEBUG_COUNT = 3;
    /**
     * Number of rows at which the search box appears over the unfiltered list; onCreate copies it
     * into mCount.
     */
    private final static int PROD_COUNT = 15;
    private int mCount;
    /**
     * Set only by onCreateDialog, so it stays false when the fragment is embedded; it gates
     * dismissal and window sizing.
     */
    private boolean mIsDialog;
    private OnSystemSelectedListener mListener;
    /**
     * Last search box text; it is package-private so SystemListFragment's loader can build its own
     * pattern from it.
     */
    String mSearchTerms;
    private TextInputLayout mSearchWrapper;

    public interface OnSystemSelectedListener {
        public void onSystemSelected(String deviceId);
    }

    @Override
    protected void createAdapter() {
        mAdapter = new SystemsCursorAdapter(getActivity(), this);
    }

    /**
     * Switches between the two loaders. Empty terms destroy loader 1 and restart loader 0;
     * otherwise loader 0 is destroyed and loader 1 restarted, leaving only the matching loader
     * feeding the shared adapter. restartLoader rather than initLoader makes each keystroke re-run
     * the query with the new terms.
     */
    private void maybeSearch() {
        LoaderManager.getInstance(this).destroyLoader(TextUtils.isEmpty(mSearchTerms) ? 1 : 0);
        if (TextUtils.isEmpty(mSearchTerms))
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        else
            LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCount = PROD_COUNT;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Android calls this only when the fragment is shown as a dialog, so this flag marks
        // dialog mode.
        mIsDialog = true;
        setStyle(STYLE_NORMAL, R.style.CustomDialog);

        Dialog dlg = super.onCreateDialog(savedInstanceState);
        dlg.setTitle(R.string.select_security_system);

        return dlg;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Falls back to the unfiltered query when the terms are empty, even for id 1. Both queries
        // skip suspended rows, rows with program_id 4096 and the row whose device_id equals
        // mDeviceId. They list the most recently accessed systems first, with ties broken by name.
        if (id == 0 || TextUtils.isEmpty(mSearchTerms))
            return new CursorLoader(getContext(),
                    DevicesTable.CONTENT_URI,
                    new String[]{"_id", "device_id", "name",
                            "mac", "online",
                            "program_id"},
                    "device_id != ? AND " +
                            "suspended = 0" + " AND " +
                            "program_id != 4096",
                    new String[]{mDeviceId},
                    "accessed DESC, " +
                            "name");
        else {
            // Wraps the terms for a substring match, so "gar" becomes "%gar%" and matches a name
            // such as "Main Garage". The same pattern is bound to all four LIKE placeholders,
            // after mDeviceId for the first one.
            String pattern = "%" + mSearchTerms + "%";
            return new CursorLoader(getContext(),
                    DevicesTable.CONTENT_URI,
                    new String[]{"_id", "device_id", "name",
                            "mac", "online",
                            "program_id"},
                    "device_id != ? AND " +
                            "suspended = 0" + " AND " +
                            "program_id != 4096" + " AND" + " (" +
                            "device_id LIKE ?" + " OR " +
                            "mac LIKE ?" + " OR " +
                            "ip_address LIKE ?" + " OR " +
                            "name LIKE ?" + ")",
                    new String[]{mDeviceId, pattern, pattern, pattern, pattern},
                    "accessed DESC, " +
                            "name");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchable_list, container, false);
    }

    @Override
    public void onItemClick(View view, int position, long id) {
        // The adapter's cursor is the one last swapped in by onLoadFinished, so position indexes
        // the rows currently shown, filtered or not.
        Cursor c = ((SystemsCursorAdapter) mAdapter).getCursor();
        c.moveToPosition(position);

        String deviceId = c.getString(c.getColumnIndex("device_id"));

        if (mListener != null)
            mListener.onSystemSelected(deviceId);

        // dismissAllowingStateLoss lets the dialog close even if the click arrives after state has
        // been saved.
        if (mIsDialog)
            this.dismissAllowingStateLoss();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ((SystemsCursorAdapter) mAdapter).swapCursor(data);

        // Only the unfiltered list decides visibility: with mCount at 15, 14 systems hide the
        // search box and 15 show it. A search result always keeps the box visible so the terms can
        // still be edited or cleared, even when nothing matches.
        if (loader.getId() == 0) {
            if (data == null || data.getCount() < mCount)
                mSearchWrapper.setVisibility(View.GONE);
            else if (data.getCount() >= mCount)
                mSearchWrapper.setVisibility(View.VISIBLE);
        } else
            mSearchWrapper.setVisibility(View.VISIBLE);

        // Same ending as onLoaderReset: show the list, update the empty view and stop any refresh
        // spinner.
        setListShown(true);
        updateEmptyStatus();
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        ((SystemsCursorAdapter) mAdapter).swapCursor(null);
        setListShown(true);
        updateEmptyStatus();
        mSwipe.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        // The spinner stops in the completion callback of the update, not when this method
        // returns.
        Features.getInstance().updateAsync(() -> mSwipe.setRefreshing(false));
        StyledSnackbar.make(mSwipe, R.string.getting_systems, 0).show();
    }

    @Override
    protected void onSocketDisconnected() {
        // Closes the picker when the connection drops; an embedded list stays on screen.
        if (mIsDialog)
            this.dismissAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!mIsDialog)
            return;

        // Stretches the dialog window to full screen width while the height follows the content;
        // embedded use returns above, where there is no dialog window to size.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSearchWrapper = view.findViewById(R.id.search_wrapper);

        CustomEditText searchTerms = view.findViewById(R.id.search_terms);
        // Every edit, including clearing the box, reruns the search; the other two callbacks do
        // nothing.
        searchTerms.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                mSearchTerms = editable.toString();
                maybeSearch();
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
        });

        // Section headers are drawn from list_item_section_header, with the adapter passed in as
        // the source of the sections.
        RecyclerSectionItemDecoration sectionItemDecoration =
                new RecyclerSectionItemDecoration(R.layout.list_item_section_header,
                        false, (SystemsCursorAdapter) mAdapter);
        getListView().addItemDecoration(sectionItemDecoration);

        mSwipe.setEnabled(true);

        setEmptyText(R.string.no_systems);

        // initLoader reuses a loader that survived a configuration change instead of querying
        // again; the first display is the unfiltered list.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * The listener receives the chosen device id from onItemClick; with no listener set, a pick
     * only dismisses the dialog.
     */
    public void setOnSystemSelectedListener(OnSystemSelectedListener listener) {
        mListener = listener;
    }
}
