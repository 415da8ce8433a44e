/*
 * Shows one device's Z-Wave nodes as category tabs in a ViewPager2 linked to the hosting
 * activity's TabLayout. Loader 0 reads the device's Z-Wave capability flags, refreshes the options
 * menu and then restarts loader 1, which returns the distinct generic_type||specific_type strings
 * of this device's nodes. Each loader 1 result is kept in mCursor, and setupView runs through
 * mViewRunner with a 750 ms delay. setupView sorts the strings into categories and rebuilds the
 * pager adapter and tab mediator only when the category set changed, otherwise it leaves the tabs
 * or shows the empty state. The add and remove actions broadcast local intents carrying the device
 * id unless demo mode is on or Z-Wave is not installed.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseHelixActivity;
import com.telvilix.adapters.DevicesViewPagerAdapter;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.util.HandledRunnable;
import com.telvilix.util.Persistence;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashSet;

public class DevicesPagerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    /**
     * Category set from the previous determineTabs call; equal sets make setupView skip a rebuild.
     */
    private HashSet<Integer> mPreviousIds = new HashSet<>();

    private TabLayoutMediator mMediator;

    /**
     * Mirrors the stored flag for the add-device showcase; checked so the showcase is built at
     * most once per flag state.
     */
    private boolean mHasBeenShowcased;

    private boolean mZwaveInstalled;
    /**
     * True when any of zwave_primary, zwave_suc or zwave_suc_present is 1; controls both menu
     * items and the add button.
     */
    private boolean mSupportsAdding;

    /**
     * Selected page, saved in state and re-applied after each rebuild.
     */
    private int mCurrentPage;

    private PointTarget mTarget;

    private ViewPager2 mPager;
    private TabLayout mTabs;
    private TextView mNoDevices;
    private AlertDialog mAlert;
    /**
     * Latest loader 1 cursor, read by determineTabs when the delayed setupView runs.
     */
    private Cursor mCursor;

    private View mAddButtonWrapper;

    private String mDeviceId;

    /**
     * Places the showcase point near the end of the toolbar: x = width − margin − 48dp, y = status
     * bar + half the action bar. For example, density 3, width 1080 px and margin 48 px give
     * offset 36 and x = 1080 − 48 − 144 = 888; a 72 px status bar and 168 px action bar give y =
     * 72 + 84 = 156.
     */
    private void calculateTarget() {
        int statusBarHeight = getStatusBarHeight();
        Resources resources = getResources();

        DisplayMetrics metrics = resources.getDisplayMetrics();
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();

        // If the theme has no actionBarSize, the height stays 0 and y is just the status bar
        // height.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
        }

        int margin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int offset = (int) (metrics.density * 12);

        int upperX;
        int upperY;

        upperX = metrics.widthPixels - margin - (offset * 4);
        //Half of toolbar, plus size of status bar
        upperY = statusBarHeight + (actionBarHeight / 2);

        mTarget = new PointTarget(upperX, upperY);
    }

    /**
     * Puts each type string into one category by first match: "switch" gives lights, then "lock",
     * then "thermostat", and anything else gives other. A string containing both "switch" and
     * "lock" therefore lands in lights. Empty strings are skipped.
     */
    private ArrayList<Integer> determineTabs() {
        ArrayList<Integer> tabsToDisplay = new ArrayList<>();

        HashSet<Integer> ids = new HashSet<>();
        Integer lights = R.string.lights;
        Integer locks = R.string.locks;
        Integer thermostats = R.string.thermostats;
        Integer other = R.string.other;

        if (mCursor != null && !mCursor.isClosed() && mCursor.moveToFirst()) {
            do {
                String deviceType = mCursor.getString(mCursor.getColumnIndex("device_type"));
                if (!TextUtils.isEmpty(deviceType)) {
                    deviceType = deviceType.toLowerCase();
                    if (deviceType.contains("switch")) {
                        ids.add(lights);
                    } else if (deviceType.contains("lock")) {
                        ids.add(locks);
                    } else if (deviceType.contains("thermostat")) {
                        ids.add(thermostats);
                    } else {
                        ids.add(other);
                    }
                }
            } while (mCursor.moveToNext());
        }

        // Returns null when the set is unchanged, and setupView treats null as "keep the current
        // tabs". Otherwise the new set becomes the baseline for the next call.
        if (mPreviousIds.equals(ids) && ids.equals(mPreviousIds)) { //If it hasn't changed, assume we don't need to update anything
            return null;
        } else {
            mPreviousIds = ids;
        }

        // An all-devices tab is added first only when two or more categories exist. The order is
        // always lights, locks, thermostats, other, whatever the cursor order; e.g. {other, locks}
        // gives [all, locks, other]. An empty set returns an empty list.
        if (ids.size() > 0) {
            if (ids.size() > 1) {
                tabsToDisplay.add(R.string.all_devices);
            }

            if (ids.contains(lights)) {
                tabsToDisplay.add(lights);
            }
            if (ids.contains(locks)) {
                tabsToDisplay.add(locks);
            }
            if (ids.contains(thermostats)) {
                tabsToDisplay.add(thermostats);
            }
            if (ids.contains(other)) {
                tabsToDisplay.add(other);
            }
        }

        return tabsToDisplay;
    }

    private int getStatusBarHeight() {
        int result = 0;
        Resources resources = getResources();
        // Looks up the platform dimen by name; getIdentifier returns 0 when it is missing, leaving
        // the height at 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void maybeDisplayShowcase() {
        if (mHasBeenShowcased) {
            return;
        }

        // The flag takes whatever saveShowcaseId returns, and it is set before the view is shown.
        mHasBeenShowcased = Persistence.saveShowcaseId(getActivity(), R.id.add_device, true);

        calculateTarget();
        ShowcaseView view = new ShowcaseView.Builder(getActivity())
                .setTarget(mTarget)
                .setContentTitle(R.string.add_a_device)
                .setContentText(R.string.add_a_device_description)
                .hideOnTouchOutside()
                .withMaterialShowcase()
                .blockAllTouches()
                .setStyle(R.style.CustomShowcaseTheme)
                .build();

        view.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes; the options menu supplies the add and remove
        // items.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 0) {
            // Single row of the devices table, addressed by appending the device id.
            return new CursorLoader(getActivity(),
                    Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                    new String[]{"zwave_primary", "zwave_suc",
                            "zwave_suc_present", "zwave_installed"},
                    null, null, null);
        } else {
            // DISTINCT applies to the concatenated string, so each generic+specific pair appears
            // once; with no separator, "switch" and "binary" become "switchbinary".
            return new CursorLoader(getActivity(), ZWaveDevicesTable.CONTENT_URI,
                    new String[]{"DISTINCT " +
                            "generic_type || " +
                            "specific_type" +
                            " AS device_type"},
                    "device_id_fkey = ?",
                    new String[]{mDeviceId}, null);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.devices_menu, menu);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_helix_devices, container, false);
    }

    @Override
    public void onDestroy() {
        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }

        // The tabs belong to the activity, so they are hidden here and the mediator is detached so
        // it no longer drives them.
        mTabs.setVisibility(View.GONE);
        if (mMediator != null) {
            mMediator.detach();
            mMediator = null;
        }
        // Cancels a pending delayed setupView so it cannot touch views after destroy.
        mViewRunner.cancel();

        if (mCursor != null) {
            mCursor.close();
        }
        mCursor = null;

        super.onDestroy();
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 0) {
            // With no row, the capability flags keep their previous values.
            if (data != null && data.moveToFirst()) {
                mZwaveInstalled = data.getInt(data.getColumnIndex("zwave_installed")) == 1;
                mSupportsAdding = data.getInt(data.getColumnIndex("zwave_primary")) == 1;
                mSupportsAdding = mSupportsAdding || data.getInt(data.getColumnIndex("zwave_suc")) == 1;
                mSupportsAdding = mSupportsAdding || data.getInt(data.getColumnIndex("zwave_suc_present")) == 1;
            }

            RecyclerView.Adapter adapter = mPager.getAdapter();
            // Shows the add button only if adding is supported and the pager has no pages yet;
            // later setupView or showEmpty may change it.
            if (mSupportsAdding && (adapter == null || adapter.getItemCount() == 0)) {
                mAddButtonWrapper.setVisibility(View.VISIBLE);
            } else {
                mAddButtonWrapper.setVisibility(View.GONE);
            }

            // Menu visibility depends on mSupportsAdding, so onPrepareOptionsMenu has to run
            // again.
            getActivity().invalidateOptionsMenu();

            // Each capability read restarts the type query, so tabs are always computed after the
            // flags are known.
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        } else {
            // Rapid loader deliveries only replace mCursor; setupView runs through the runner
            // after 750 ms.
            mCursor = data;
            mViewRunner.executeSingular(750L);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // Only loader 1's cursor is held in a field, so only it is closed and cleared here.
        if (loader.getId() == 1) {
            if (mCursor != null) {
                mCursor.close();
            }
            mCursor = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int ival = item.getItemId();
        // Add and remove share one gate: a demo-mode snackbar, then the install dialog, then a
        // local broadcast with the device id.
        if (ival == R.id.add_device) {
            if (App.sDemoMode) {
                StyledSnackbar.make(mPager, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if (!mZwaveInstalled) {
                showInstallZwaveCard();
            } else {
                Intent intent = new Intent("ACTION_ZWAVE_ADD_NODE");
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            return true;
        } else if (ival == R.id.remove_device) {
            if (App.sDemoMode) {
                StyledSnackbar.make(mPager, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if (!mZwaveInstalled) {
                showInstallZwaveCard();
            } else {
                Intent intent = new Intent("ACTION_ZWAVE_REMOVE_NODE");
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Same page tracking as the ViewPager2 callback registered in onViewCreated.
        mCurrentPage = position;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // Both items are visible only when the activity's Z-Wave state is -1 and adding is
        // supported; any other state hides both.
        int state = ((BaseHelixActivity) getActivity()).getZwaveState();

        menu.findItem(R.id.add_device).setVisible(state == -1 && mSupportsAdding);
        menu.findItem(R.id.remove_device).setVisible(state == -1 && mSupportsAdding);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // These keys are read back in onViewCreated, not onCreate.
        outState.putString("deviceId", mDeviceId);
        outState.putInt("currentPage", mCurrentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("currentPage")) {
                mCurrentPage = savedInstanceState.getInt("currentPage");
            }

            if (savedInstanceState.containsKey("deviceId")) {
                mDeviceId = savedInstanceState.getString("deviceId");
            }
        }

        // The tabs come from the hosting activity, so the host must be a BaseHelixActivity.
        mTabs = ((BaseHelixActivity) getActivity()).getTabs();
        mPager = view.findViewById(R.id.devices_pager);
        // The new pager has no pages yet, so the tabs must be built again.
        mPreviousIds = new HashSet<>();
        mPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPage = position;
            }
        });
        mNoDevices = view.findViewById(R.id.no_devices);

        mHasBeenShowcased = Persistence.hasBeenShowcased(getActivity(), R.id.add_device);

        mAddButtonWrapper = view.findViewById(R.id.addButton_wrapper);
        // Hidden until loader 0 reports whether adding is supported.
        mAddButtonWrapper.setVisibility(View.GONE);

        Button fab = view.findViewById(R.id.addButton);
        // Same gating and broadcast as the add menu item.
        fab.setOnClickListener(v -> {
            if (App.sDemoMode) {
                StyledSnackbar.make(mPager, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else if (!mZwaveInstalled) {
                showInstallZwaveCard();
            } else {
                Intent intent = new Intent("ACTION_ZWAVE_ADD_NODE");
                intent.putExtra("EXTRA_DEVICE_ID", mDeviceId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        // Only loader 0 starts here; loader 1 is started from its result.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Defers setupView so the tabs are rebuilt from the cursor present when the delay ends.
     */
    private final HandledRunnable mViewRunner = new HandledRunnable() {
        @Override
        public void run() {
            setupView();
        }
    };

    /**
     * Must be called before the view is created unless the id comes back from saved state, because
     * both loaders query with it.
     */
    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    private void setupView() {
        RecyclerView.Adapter currentPagerAdapter = mPager.getAdapter();

        ArrayList<Integer> tabs = determineTabs();

        if (tabs == null) {
            //No change in tabs
            if (currentPagerAdapter == null || currentPagerAdapter.getItemCount() == 0) {
                showEmpty();
            }
            return;
        }

        if (tabs.size() > 0) {
            // Resets to the first page when the tab count changes, since the old index may now
            // point at a different category.
            if (currentPagerAdapter != null && tabs.size() != currentPagerAdapter.getItemCount()) {
                mCurrentPage = 0;
            }

            DevicesViewPagerAdapter pagerAdapter = new DevicesViewPagerAdapter(this, mDeviceId, tabs);
            mPager.setAdapter(pagerAdapter);

            mTabs.setTabGravity(TabLayout.GRAVITY_FILL);
            // More than three tabs scroll; e.g. all devices plus three categories makes four tabs,
            // which are scrollable.
            if (tabs.size() > 3) {
                mTabs.setTabMode(TabLayout.MODE_SCROLLABLE);
            } else {
                mTabs.setTabMode(TabLayout.MODE_FIXED);
            }

            // Keeps every page alive, e.g. 5 tabs give a limit of 4; the floor of 1 matters
            // because ViewPager2 rejects 0 for a single tab.
            mPager.setOffscreenPageLimit(Math.max(pagerAdapter.getItemCount() - 1, 1));

            mPager.setCurrentItem(mCurrentPage, true);

            // The old mediator is detached first so two mediators never drive the same TabLayout.
            if (mMediator != null) {
                mMediator.detach();
            }
            mMediator = new TabLayoutMediator(mTabs, mPager,
                    (tab, position) -> tab.setText(tabs.get(position)));
            mMediator.attach();

            mNoDevices.setVisibility(View.GONE);
            mTabs.setVisibility(View.VISIBLE);
            mPager.setVisibility(View.VISIBLE);
            mAddButtonWrapper.setVisibility(View.GONE);
        } else {
            showEmpty();
        }
    }

    /**
     * Hides the tabs and pager and shows the no-devices text; the add button follows only
     * mSupportsAdding, and the showcase may appear once.
     */
    private void showEmpty() {
        mTabs.setVisibility(View.GONE);
        mPager.setVisibility(View.GONE);
        mNoDevices.setVisibility(View.VISIBLE);

        mAddButtonWrapper.setVisibility(mSupportsAdding ? View.VISIBLE : View.GONE);

        maybeDisplayShowcase();
    }

    /**
     * Non-cancelable dialog kept in mAlert so onDestroy can dismiss it.
     */
    private void showInstallZwaveCard() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

        alertDialog.setCancelable(false);

        alertDialog.setTitle(R.string.missing_zwave_module_title);
        alertDialog.setMessage(R.string.missing_zwave_module_msg);
        alertDialog.setPositiveButton(android.R.string.ok, null);

        mAlert = alertDialog.create();
        mAlert.show();
    }
}
