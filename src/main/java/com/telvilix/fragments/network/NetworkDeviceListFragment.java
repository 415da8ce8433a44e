/*
 * Shows the devices found by a local network scan as a list, driven by one cursor loader whose
 * query is restarted whenever the scan state changes. A pull to refresh, also fired once when the
 * view is created, either starts a scan or attaches to one already running. The fragment acts as
 * the scanner's listener and shows progress in an indefinite snackbar. While a scan runs, a
 * repeating runnable keeps restarting the loader so new rows appear. Completion cancels that
 * runnable, replaces the snackbar with a short notice and reloads once more.
 */
package com.telvilix.fragments.network;

import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.telvilix.adapters.NetworkDevicesAdapter;
import com.telvilix.content.IPDevicesTable;
import com.telvilix.content.MACDevicesTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.network.local.lan.NetworkScanner;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.StyledSnackbar;

import java.util.UUID;

public class NetworkDeviceListFragment extends CustomListFragment implements LoaderManager.LoaderCallbacks<Cursor>, NetworkScanner.NetworkScanListener {
    private static final String TAG = NetworkDeviceListFragment.class.getSimpleName();

    /**
     * Address prefix the loader filters on, copied from the scanner on each refresh.
     */
    private String mIpPrefix;
    private Snackbar mSnackbar;
    private NetworkScanner mScanner;

    @Override
    protected void createAdapter() {
        mAdapter = new NetworkDevicesAdapter(getActivity(), this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // With no prefix set yet, a random UUID fills the LIKE pattern instead, so only addresses
        // starting with that UUID text could match.
        if (TextUtils.isEmpty(mIpPrefix)) {
            mIpPrefix = UUID.randomUUID().toString();
        }

        // Keeps reachable rows whose address starts with the prefix; for the prefix "192.168.1."
        // the pattern becomes '192.168.1.%'.
        String clause = "ipAddress LIKE '" + mIpPrefix + "%' AND reachable = 1";

        // On API level 30 (R) and above, rows come from the IP device table ordered by _id; below
        // that, they come from the MAC device table ordered by the qualified column B._id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new CursorLoader(getActivity(), IPDevicesTable.CONTENT_URI,
                    null, clause, null, BaseColumns._ID);
        } else {
            return new CursorLoader(getActivity(), MACDevicesTable.CONTENT_URI,
                    null, clause, null, "B._id");
        }
    }

    /**
     * Periodic list reload while scanning: onScanStarted starts it, and onScanComplete and
     * onDestroy cancel it.
     */
    private final HandledRunnable mUpdateRunner = new HandledRunnable() {
        @Override
        public void run() {
            // Loader id 0 is the only loader, and restarting it re-runs onCreateLoader with the
            // current prefix.
            LoaderManager.getInstance(NetworkDeviceListFragment.this).restartLoader(0, null, NetworkDeviceListFragment.this);
            executeDelayed(5 * 1000);
        }
    };

    @Override
    public void onDestroy() {
        // The listener is detached first so scanner callbacks stop reaching this fragment, then
        // the runner and snackbar are cleared.
        mScanner.setNetworkScanListener(null);

        mUpdateRunner.cancel();

        if (mSnackbar != null) {
            mSnackbar.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(View view, int position, long rowId) {
        // Taps are ignored while any scan runs; otherwise the row id opens a details dialog.
        if (NetworkScanner.isScanning())
            return;

        NetworkDeviceInfoFragment frag = new NetworkDeviceInfoFragment();
        frag.setRowId(rowId);
        frag.show(getChildFragmentManager(), "device_info");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ((NetworkDevicesAdapter)mAdapter).swapCursor(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((NetworkDevicesAdapter) mAdapter).swapCursor(null);
    }

    @Override
    public void onProgressChanged(int percentage) {
        // Progress that arrives after the scan has ended is dropped, so no snackbar reappears.
        if (!NetworkScanner.isScanning())
            return;

        // The first update creates the snackbar if none exists; later ones only change its text,
        // e.g. "Scanning network... 40%".
        if (mSnackbar == null) {
            mSnackbar = StyledSnackbar.make(mSwipe, "Scanning network... " + percentage + "%", BaseTransientBottomBar.LENGTH_INDEFINITE);
            mSnackbar.setAction(android.R.string.cancel, view -> mScanner.stopScanning());
            mSnackbar.show();
        } else {
            mSnackbar.setText("Scanning network... " + percentage + "%");
        }
    }

    @Override
    public void onRefresh() {
        // Only one scan runs at a time; a pull during a scan attaches to the running scan and
        // clears the spinner.
        if (NetworkScanner.isScanning()) {
            // Adopts the running scan's prefix and re-registers as its listener, so a recreated
            // fragment resumes receiving progress.
            mIpPrefix = mScanner.getIpPrefix();
            mScanner.setNetworkScanListener(this);
            LoaderManager.getInstance(this).restartLoader(0, null, this);
            setRefreshing(false);
            return;
        }

        // The prefix is set and the loader restarted before the scan begins, so rows are filtered
        // on the new range as they arrive.
        mIpPrefix = mScanner.getIpPrefix();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
        mScanner.scanNetwork(this);
        setRefreshing(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onScanComplete() {
        mSwipe.setRefreshing(false);

        // Stop the list loading runner
        mUpdateRunner.cancel();

        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        StyledSnackbar.make(mSwipe, "Scan complete.", BaseTransientBottomBar.LENGTH_LONG).show();

        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onScanStarted() {
        // Any earlier snackbar is dismissed first, so only one scanning snackbar is on screen.
        if (mSnackbar != null) {
            mSnackbar.dismiss();
            mSnackbar = null;
        }

        mSnackbar = StyledSnackbar.make(mSwipe, "Scanning network...", BaseTransientBottomBar.LENGTH_INDEFINITE);
        mSnackbar.setAction(android.R.string.cancel, view -> mScanner.stopScanning());
        mSnackbar.show();

        mUpdateRunner.execute();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSwipe.setEnabled(true);
        // The scanner must be set before onRefresh, which reads its prefix and, when idle, starts
        // a scan.
        mScanner = NetworkScanner.getInstance(getActivity());

        onRefresh();
    }
}
