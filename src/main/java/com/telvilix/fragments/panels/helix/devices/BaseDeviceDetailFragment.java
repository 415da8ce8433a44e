/*
 * Shows one Z-Wave node of a hub and keeps its controls in step with stored state through three
 * cursor loaders. Loader 1 reads the device's online flag and then restarts loader 0, which reads
 * the node row; loader 2 reads the hub's controller role flags, which decide whether the delete
 * and replace menu items show. processCursor parses the node's JSON columns, picks the health icon
 * and responding state, and, when the node is ready, schedules status requests spaced in time
 * before handing off to the subclass's setupUI. onViewCreated must run before any load finishes,
 * because processCursor and onLoadFinished use the views and URI it sets up.
 */
package com.telvilix.fragments.panels.helix.devices;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.content.ZWaveDevicesTable;
import com.telvilix.fragments.SocketAwareFragment;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.common.ZWaveResponseUtil;
import com.telvilix.users.HelixUser;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseDeviceDetailFragment extends SocketAwareFragment implements LoaderManager.LoaderCallbacks<Cursor>, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Delay step in milliseconds between scheduled requests: the nth request in a pass waits n
     * times this, so 125, 250, 375 ms.
     */
    static final int COMMAND_SPACING_INTERVAL = 125;
    /**
     * Set on each node load from whether the command data lists "multiChannel".
     */
    final AtomicBoolean mSupportsMultiChannel = new AtomicBoolean();
    /**
     * Key under which the marshaller tracks requests already issued for this node, built as device
     * id + "_Node_" + node id, e.g. "hub1_Node_7".
     */
    String mCommandRequestId;
    SwitchCompat mState;
    String mDeviceName;
    TextView mStatus;
    JSONObject mStateData;
    protected int mNodeId;
    /**
     * Count of requests scheduled in the current pass; it is reset to 0 before each pass so delays
     * start again at one step.
     */
    int mMultiplier;
    JSONObject mDesiredStateData;
    ImageView mIcon;
    JSONObject mStaticStateData;
    ImageView mHealthIcon;
    /**
     * This field and the next are filled from string resources in onViewCreated and are null
     * before then.
     */
    String mRefreshing;
    String mNotResponding;

    private DeviceClickHandler mClickHandler;
    private Button mOptimizeButton;
    private SwipeRefreshLayout mSwipe;
    /**
     * Default table only; onViewCreated replaces it with the per-node URI before loader 0 can run.
     */
    private Uri mUri = ZWaveDevicesTable.CONTENT_URI;
    /**
     * Parsed command class names, null until the first node load and an empty array when the
     * column is empty.
     */
    private JSONArray mCommandData;
    private String mDeviceTags;

    /**
     * Network health score from the online status report, mapped to icon and legend bands for 0 to
     * 10; 0 when no report is present.
     */
    private int mHealth;
    private boolean mAntiTheft;
    private boolean mZwaveResponse;
    /**
     * True when the node answered and its error data does not mention "nodeoutofrange".
     */
    private final AtomicBoolean mResponding = new AtomicBoolean();
    private boolean mOnline;
    /**
     * True when the hub row reports it is primary, SUC, or has a SUC present.
     */
    private boolean mNodeListModifyable;

    abstract <T> void setDesiredState(T state);

    abstract void setListeners();

    /**
     * Called at the end of every node load; anything it throws is caught and printed in
     * onLoadFinished.
     */
    abstract void setupUI() throws Exception;

    /**
     * Checks to determine from command data, whether the device supports a particular command class
     *
     * @param type The name of the command class, compared ignoring case
     * @return True if the device supports the specified command class.
     */
    boolean hasCommandClass(String type) throws Exception {
        // Before the first node load nothing is supported.
        if (mCommandData == null) {
            return false;
        }

        for (byte i = 0; i < mCommandData.length(); i++) {
            if (mCommandData.getString(i).equalsIgnoreCase(type)) {
                return true;
            }
        }

        return false;
    }

    public boolean isOnline() {
        return mOnline;
    }

    /**
     * Checks to determine whether the user can control the device
     *
     * @return True if the user can control the device.
     */
    boolean isReady() {
        // Control needs all three: the device online flag from loader 1, the node's responding
        // state from the last node load, and a connected best path for the device.
        return mOnline && mResponding.get() && CommPathChooser.getBestPath(mDeviceId).isConnected();
    }

    boolean isResponding() {
        return mResponding.get();
    }

    @Override
    @CallSuper
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the ids written in onSaveInstanceState; a missing key keeps the current value.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("device_id")) {
                mDeviceId = savedInstanceState.getString("device_id");
            }

            if (savedInstanceState.containsKey("node_id")) {
                mNodeId = savedInstanceState.getInt("node_id");
            }
        }

        setHasOptionsMenu(true);
        // The retained instance keeps fields such as mCommandData across configuration changes.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader 0: the single node row matching this device and node id in the per-node table.
        if (id == 0) {
            return new CursorLoader(
                    getActivity(),
                    mUri,
                    null,
                    "device_id_fkey = ? AND _id = ?",
                    new String[]{
                            mDeviceId,
                            String.valueOf(mNodeId)
                    },
                    null
            );
        } else if (id == 1) {
            // Loader 1: only the online column of the device row.
            return new CursorLoader(
                    getActivity(),
                    Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
                    new String[]{"online"},
                    null,
                    null,
                    null
            );
        }

        // Any other id, used as loader 2: the hub's controller role flags.
        return new CursorLoader(
                getActivity(),
                Uri.withAppendedPath(HelixesTable.CONTENT_URI, mDeviceId),
                new String[]{
                        "zwave_primary",
                        "zwave_suc",
                        "zwave_suc_present"
                },
                null,
                null,
                null
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.device_popup_menu, menu);
    }

    /**
     * Handles callback from loader manager
     *
     * @param loader The Loader<Cursor> that handles filling the cursor.
     * @param data   The cursor that was filled.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final int loaderId = loader.getId();

        if (loaderId == 0) {
            // The spinner stops whatever the result; an empty cursor leaves the previous state
            // shown.
            mSwipe.setRefreshing(false);
            if (data != null && data.moveToFirst()) {
                try {
                    // Parse or setupUI errors are only printed, so fields set before the failure
                    // keep their new values.
                    processCursor(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Rebuilds the menu because the responding state drives delete and replace visibility.
            getActivity().invalidateOptionsMenu();
        } else if (loaderId == 1) {
            // A missing row counts as offline; only online == 1 counts as online.
            mOnline = data != null && data.moveToFirst() && data.getInt(data.getColumnIndex("online")) == 1;
            // Node data is loaded only after the online flag is known, so isReady inside
            // processCursor sees the fresh value; reset relies on this chain too.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        } else {
            // Cleared first so a missing hub row hides the node-list actions.
            mNodeListModifyable = false;
            if (data != null && data.moveToFirst()) {
                boolean primary = data.getInt(data.getColumnIndex("zwave_primary")) == 1;
                boolean sucSis = data.getInt(data.getColumnIndex("zwave_suc")) == 1;
                boolean sucSisPresent = data.getInt(data.getColumnIndex("zwave_suc_present")) == 1;
                mNodeListModifyable = primary || sucSis || sucSisPresent;
            }

            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When not connected and online the item is consumed with no action.
        if (!isConnectedAndOnline(mDeviceId, isOnline())) {
            return true;
        }

        // The handler was built with only the device id, so current name, node and tags are pushed
        // to it before each dispatch.
        mClickHandler.setSelectedDeviceName(mDeviceName);
        mClickHandler.setSelectedNodeId(mNodeId);
        mClickHandler.setSelectedDeviceTags(mDeviceTags);
        if (mClickHandler.onMenuItemClick(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        HelixUser helixUser = HelixUser.getUser(getActivity(), mDeviceId);
        // Shown only while the node is not responding, for the master user, on a hub whose role
        // allows node-list changes; e.g. primary 0, suc 0, suc_present 1 still allows it.
        menu.findItem(R.id.delete_device).setVisible(!isResponding() && helixUser.isMasterUser() && mNodeListModifyable);
        menu.findItem(R.id.replace_device).setVisible(!isResponding() && helixUser.isMasterUser() && mNodeListModifyable);

        // Notifications is always hidden on this screen.
        menu.findItem(R.id.notifications).setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // A refresh while disconnected or offline just stops the spinner.
        if (!isConnectedAndOnline(mDeviceId, isOnline())) {
            mSwipe.setRefreshing(false);
            return;
        }

        reset();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the button state on return because the connection or node state may have
        // changed while paused.
        if (isReady()) {
            onSocketConnected();
        } else {
            onSocketDisconnected();
        }
    }

    @CallSuper
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("device_id", mDeviceId);
        outState.putInt("node_id", mNodeId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSocketConnected() {
        // configureButtons does nothing here; subclasses override it to enable or disable their
        // controls.
        configureButtons(isReady());
    }

    @Override
    public void onSocketDisconnected() {
        configureButtons(false);
    }

    @Override
    @CallSuper
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mNotResponding = getString(R.string.not_responding);
        mRefreshing = getString(R.string.refreshing);

        mHealthIcon = v.findViewById(R.id.health);
        mHealthIcon.setOnClickListener(v1 -> showHealthIconLegend());
        mSwipe = v.findViewById(R.id.swiperefresh);
        mSwipe.setColorSchemeResources(R.color.accent);
        mSwipe.setOnRefreshListener(this);

        // Built once per view with the device id known at that moment.
        mClickHandler = new DeviceClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, getView());

        // Resolved before the loaders start so the node query reads the right table.
        mUri = ZWaveResponseUtil.getZwaveNodeUri(getActivity().getContentResolver(), mDeviceId, mNodeId);

        // Only loaders 1 and 2 are started here; loader 0 is started from loader 1's result.
        LoaderManager.getInstance(this).initLoader(1, null, this);
        LoaderManager.getInstance(this).initLoader(2, null, this);
    }

    void configureButtons(boolean responding) {
    }

    void processCursor(Cursor c) throws Exception {
        mDeviceTags = c.getString(c.getColumnIndex("tags"));
        String commandData = c.getString(c.getColumnIndex("command_data"));
        String desiredStateData = c.getString(c.getColumnIndex("desired_state_data"));
        mDeviceId = c.getString(c.getColumnIndex("device_id_fkey"));
        mDeviceName = c.getString(c.getColumnIndex("friendly_name"));
        String errorData = c.getString(c.getColumnIndex("error_data"));
        mNodeId = c.getInt(c.getColumnIndex("_id"));
        String stateData = c.getString(c.getColumnIndex("state_data"));
        String staticStateData = c.getString(c.getColumnIndex("static_state_data"));

        // Empty columns become empty JSON so parsing succeeds when no data has been stored yet.
        if (TextUtils.isEmpty(commandData)) {
            commandData = "[]";
        }
        mCommandData = new JSONArray(commandData);

        if (TextUtils.isEmpty(desiredStateData)) {
            desiredStateData = "{}";
        }
        mDesiredStateData = new JSONObject(desiredStateData);

        // Error data is never parsed, only searched as lowercase text below.
        if (TextUtils.isEmpty(errorData)) {
            errorData = "{}";
        }

        if (TextUtils.isEmpty(stateData)) {
            stateData = "{}";
        }
        mStateData = new JSONObject(stateData);

        if (TextUtils.isEmpty(staticStateData)) {
            staticStateData = "{}";
        }
        mStaticStateData = new JSONObject(staticStateData);

        // A report key holding a non-object value is treated like no report: responding, no
        // anti-theft, icon hidden.
        if (mStateData.has("onlineStatusReport")) {
            JSONObject statusReport = mStateData.optJSONObject("onlineStatusReport");

            if (statusReport == null) {
                mZwaveResponse = true;
                mAntiTheft = false;
                mHealth = 0;
                mHealthIcon.setVisibility(View.GONE);
            } else {
                // Assuming all battery devices that are asleep are online
                mZwaveResponse = statusReport.optBoolean("online", true) || statusReport.optBoolean("sleeping", false);
                mAntiTheft = statusReport.optBoolean("antitheftLocked", false);

                // Without a score the icon stays hidden unless the alert case below shows it.
                if (statusReport.has("lastNetworkHealthScore")) {
                    // zwave health score drives icon
                    mHealth = statusReport.optInt("lastNetworkHealthScore");
                    mHealthIcon.setVisibility(View.VISIBLE);
                } else {
                    mHealthIcon.setVisibility(View.GONE);
                }
            }
        } else {
            mZwaveResponse = true;
            mAntiTheft = false;
            mHealth = 0;
            mHealthIcon.setVisibility(View.GONE);
        }

        // No response or anti-theft lock overrides the score with a red alert icon; mutate keeps
        // the tint from reaching other users of the same drawable resource.
        if (!mZwaveResponse || mAntiTheft) {
            mHealthIcon.setImageResource(R.drawable.alert);
            mHealthIcon.getDrawable().mutate();
            DrawableCompat.setTint(mHealthIcon.getDrawable(), ContextCompat.getColor(getActivity(), android.R.color.holo_red_light));
            mHealthIcon.setVisibility(View.VISIBLE);
        } else {
            // Score bands: 0, 1-3, 4-5, 6-7, 8-10; a value outside 0 to 10 leaves the previous
            // image.
            switch (mHealth) {
                case 0:
                    mHealthIcon.setImageResource(R.drawable.network_health_0);
                    break;
                case 1:
                case 2:
                case 3:
                    mHealthIcon.setImageResource(R.drawable.network_health_1);
                    break;
                case 4:
                case 5:
                    mHealthIcon.setImageResource(R.drawable.network_health_2);
                    break;
                case 6:
                case 7:
                    mHealthIcon.setImageResource(R.drawable.network_health_3);
                    break;
                case 8:
                case 9:
                case 10:
                    mHealthIcon.setImageResource(R.drawable.network_health_4);
                    break;
            }
        }

        // E.g. error data containing "NodeOutOfRange" marks the node not responding even when the
        // status report says online.
        mResponding.set(!errorData.toLowerCase().contains("nodeoutofrange") && mZwaveResponse);

        mSupportsMultiChannel.set(hasCommandClass("multiChannel"));

        // E.g. device "hub1", node 7 gives "hub1_Node_7".
        mCommandRequestId = (mDeviceId + "_Node_" + mNodeId);
        mMultiplier = 0;

        // Requests are only sent when the device is online, the node responds and a path is
        // connected.
        if (isReady()) {
            sendCommands();
        }

        // Subclass UI is built last, after all state fields and the health icon are set.
        setupUI();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    void reset() {
        // Ensure that we can send all these commands again.
        mMultiplier = 0;
        // Clears the marshaller's records for this node so the first-issue checks in sendCommands
        // pass again.
        BaseDeviceViewHolder.sMarshaller.resetDeviceCommandStates(mCommandRequestId);
        mStateData = null;
        // Restarts the chain from the online flag, which reloads the node and resends requests.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    void sendCommands() throws Exception {
        // Each request is guarded by the marshaller's first-issue check for its own key; the name
        // request is sent at once, the rest are scheduled.
        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "deviceName")) {
            CommPathChooser.getBestPath(mDeviceId).requestZwaveDeviceNames(mDeviceId, mNodeId, mNodeId);
        }

        // Command classes are requested only while none are known.
        if ((mCommandData.length() == 0) && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "commands")) {
            // The delay is computed when scheduling, so with no command data the command-class and
            // online requests go at 125 and 250 ms.
            App.sScheduledExecutor.schedule(() ->
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveCommandClasses(mDeviceId, mNodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }

        if (BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "online")) {
            App.sScheduledExecutor.schedule(() ->
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveCheckOnlineStatus(mDeviceId, mNodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }

        // Battery and power level depend on the command data, so on a load with none they are
        // skipped until a later load lists them.
        if (hasCommandClass("battery") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "battery")) {
            App.sScheduledExecutor.schedule(() ->
                    CommPathChooser.getBestPath(mDeviceId).requestZwaveBatteryLevelState(mDeviceId, mNodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }

        if (hasCommandClass("powerlevel") && BaseDeviceViewHolder.sMarshaller.isFirstIssue(mCommandRequestId, "powerlevel")) {
            App.sScheduledExecutor.schedule(() ->
                    CommPathChooser.getBestPath(mDeviceId).requestZwavePowerLevel(mDeviceId, mNodeId), ++mMultiplier * COMMAND_SPACING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Read in onViewCreated to pick the node URI and in the node query.
     */
    public void setNodeId(int nodeId) {
        mNodeId = nodeId;
    }

    /**
     * Overwritten whenever loader 1 delivers the device's online flag.
     */
    public void setOnline(boolean isOnline) {
        mOnline = isOnline;
    }

    private void showHealthIconLegend() {
        // No icon has been set yet, so there is nothing to explain.
        if (mHealthIcon.getDrawable() == null) {
            return;
        }

        View v = LayoutInflater.from(getContext()).inflate(R.layout.dialog_zwave_health_legend, null, false);
        ((ImageView) v.findViewById(R.id.icon)).setImageDrawable(mHealthIcon.getDrawable());
        TextView text = v.findViewById(R.id.text);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(v)
                .setTitle(R.string.dialog_zwave_signal_strength_title)
                .setPositiveButton(R.string.close, null);

        // Text priority is anti-theft, then no response, then the score; the dialog bands differ
        // from the icon bands, and only 1-5 add an Optimize button that requests node
        // optimization.
        if (mAntiTheft) {
            text.setText(R.string.dialog_anti_theft);
        } else if (!mZwaveResponse) {
            text.setText(R.string.dialog_no_response_failure);
        } else {
            switch (mHealth) {
                case 0:
                    text.setText(R.string.dialog_offline_signal_strength);
                    break;
                case 1:
                case 2:
                case 3:
                    text.setText(R.string.dialog_red_signal_strength);
                    builder.setNeutralButton(R.string.optimize,
                            (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveOptimizeNode(mDeviceId, mNodeId));
                    break;
                case 4:
                case 5:
                    text.setText(R.string.dialog_yellow_signal_strength);
                    builder.setNeutralButton(R.string.optimize,
                            (dialog, which) -> CommPathChooser.getBestPath(mDeviceId).requestZwaveOptimizeNode(mDeviceId, mNodeId));
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    text.setText(R.string.dialog_green_signal_strength);
                    break;
            }
        }

        builder.show();
    }
}
