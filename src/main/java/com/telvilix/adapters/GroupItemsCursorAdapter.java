/*
 * Shows a mixed list of cameras, devices, groups, scenes and zones from one cursor, with section
 * headers, by handing each row to a specialised adapter that is fed the same cursor. Each row's
 * item_type column holds a string resource id that serves as the view type, the section key and
 * the header text. Creation and binding go to the matching inner adapter by view type or holder
 * class, and device holders are also registered with the devices adapter so its forceRefresh and
 * online flag reach them. swapCursor keeps every inner adapter on the cursor this adapter uses.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.adapters.viewholders.CustomGroupViewHolder;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.HelixUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.concurrent.ThreadPoolExecutor;

public class GroupItemsCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder> implements RecyclerSectionItemDecoration.SectionCallback {
    final Context mContext;
    private final CamerasCursorAdapter mCamerasCursorAdapter;
    private final DevicesCursorAdapter mDevicesAdapter;
    private final GroupsCursorAdapter mGroupsCursorAdapter;
    private final ScenesCursorAdapter mScenesCursorAdapter;
    private final ZonesCursorAdapter mZonesCursorAdapter;

    /**
     * The cameras adapter gets the thread pool and only the long-click listener; the other inner
     * adapters share both listeners.
     */
    public GroupItemsCursorAdapter(Context context, OnItemClickListener listener, OnItemLongClickListener longClickListener, ThreadPoolExecutor threadPoolExecutor) {
        mContext = context;
        mCamerasCursorAdapter = new CamerasCursorAdapter(context, longClickListener, threadPoolExecutor);
        mDevicesAdapter = new DevicesCursorAdapter(context, listener, longClickListener);
        mGroupsCursorAdapter = new GroupsCursorAdapter(context, listener, longClickListener);
        mScenesCursorAdapter = new ScenesCursorAdapter(context, listener, longClickListener);
        mZonesCursorAdapter = new ZonesCursorAdapter(context, listener, longClickListener);
    }

    /**
     * Only device holders are refreshed; other row kinds are left as they are.
     */
    public void forceRefresh() {
        mDevicesAdapter.forceRefresh();
    }

    public DevicesCursorAdapter getDevicesAdapter() {
        return mDevicesAdapter;
    }

    public GroupsCursorAdapter getGroupsCursorAdapter() {
        return mGroupsCursorAdapter;
    }

    @Override
    public long getItemId(int position) {
        final int type = getItemViewType(position);

        // Zone rows take their id from the zones adapter; all other rows use the base id for that
        // position.
        if (type == R.string.zones) {
            return mZonesCursorAdapter.getItemId(position);
        } else {
            return super.getItemId(position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        final Cursor cursor = getCursor();
        cursor.moveToPosition(position);

        // Leaves the cursor on this row, which onCreateViewHolder relies on for device rows.
        return cursor.getInt(cursor.getColumnIndex("item_type"));
    }

    @Override
    public CharSequence getSectionHeader(int position) {
        final Cursor cursor = getCursor();

        if (cursor != null && cursor.moveToPosition(position)) {
            final int headingResId = cursor.getInt(cursor.getColumnIndex("item_type"));

            // The type id doubles as the header text, so item_type must hold a valid string
            // resource id.
            return mContext.getString(headingResId);
        } else {
            return "";
        }
    }

    @Override
    public boolean isSection(int position) {
        // The first row always opens a section.
        if (position == 0) {
            return true;
        }

        final Cursor cursor = getCursor();

        if (cursor != null && cursor.moveToPosition(position)) {
            final int type = cursor.getInt(cursor.getColumnIndex("item_type"));

            // Compares with the previous row and leaves the cursor there. Example: with types
            // cameras, cameras, devices, position 1 gives false and position 2 gives true.
            cursor.moveToPosition(position - 1);

            final int lastType = cursor.getInt(cursor.getColumnIndex("item_type"));

            return type != lastType;
        } else {
            // A null cursor or a position outside the cursor is not a section.
            return false;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        // Dispatch is by holder class, checked in this order; a holder matching none of the first
        // four checks is cast to ZoneViewHolder.
        if (holder instanceof CameraViewHolder) {
            mCamerasCursorAdapter.onBindViewHolder((CameraViewHolder) holder, cursor);
        } else if (holder instanceof BaseDeviceViewHolder) {
            mDevicesAdapter.onBindViewHolder((BaseDeviceViewHolder) holder, cursor);
        } else if (holder instanceof CustomGroupViewHolder) {
            mGroupsCursorAdapter.onBindViewHolder((CustomGroupViewHolder) holder, cursor);
        } else if (holder instanceof SceneViewHolder) {
            mScenesCursorAdapter.onBindViewHolder((SceneViewHolder) holder, cursor);
        } else {
            mZonesCursorAdapter.onBindViewHolder((ZoneViewHolder) holder, cursor);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        // Device holders also go through the devices adapter's position binding, which adds them
        // to that adapter's holder set.
        if (holder instanceof BaseDeviceViewHolder) {
            mDevicesAdapter.onBindViewHolder((BaseDeviceViewHolder) holder, position);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.string.cameras) {
            return mCamerasCursorAdapter.onCreateViewHolder(parent, viewType);
        } else if (viewType == R.string.devices) {
            // All devices share one outer view type, so the concrete device layout comes from the
            // devices adapter reading the row the cursor sits on, as left there by
            // getItemViewType; this works because swapCursor gave that adapter the same cursor.
            final int deviceType = mDevicesAdapter.getItemViewType(getCursor().getPosition());

            return mDevicesAdapter.onCreateViewHolder(parent, deviceType);
        } else if (viewType == R.string.groups) {
            // Groups, scenes and zones each have a single layout, so 0 is passed as their view
            // type.
            return mGroupsCursorAdapter.onCreateViewHolder(parent, 0);
        } else if (viewType == R.string.scenes) {
            return mScenesCursorAdapter.onCreateViewHolder(parent, 0);
        } else {
            return mZonesCursorAdapter.onCreateViewHolder(parent, 0);
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof BaseDeviceViewHolder) {
            // Removed from the devices adapter's set directly, because that adapter's own
            // onViewRecycled is not called here.
            mDevicesAdapter.getViewHolderSet().remove(holder);
        }
    }

    public void setHelixUser(HelixUser helixUser) {
        mScenesCursorAdapter.setHelixUser(helixUser);
    }

    public void setOnline(boolean online) {
        mDevicesAdapter.setOnline(online);
        // Both devices and scenes rebind with the new flag.
        mScenesCursorAdapter.setOnline(online);
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // We have to update all the contained adapters because they are directly accessed
        // for their own data binding.
        mCamerasCursorAdapter.setCursor(cursor);
        mDevicesAdapter.setCursor(cursor);
        mGroupsCursorAdapter.setCursor(cursor);
        mScenesCursorAdapter.setCursor(cursor);
        mZonesCursorAdapter.setCursor(cursor);

        // The base swap runs last and its return value is passed back to the caller.
        return super.swapCursor(cursor);
    }
}
