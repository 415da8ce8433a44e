/*
 * Extends the device row with a collapsible list of the device's channels, read from the
 * multi-channel info table for this device and node. setupUI decides whether the section appears.
 * loadChannels queries the rows, swaps them into the channel adapter and watches that cursor, so
 * any change notified on it reloads the list on the main thread. The row drops its cursor when
 * detached from the window and reloads on reattach. sendCommands also schedules a one-time
 * endpoint-count request while no endpoint report is stored.
 */
package com.telvilix.adapters.viewholders;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.adapters.MultiChannelCursorAdapter;
import com.telvilix.content.DevicesTable;
import com.telvilix.content.ZWaveMultiChannelInfoTable;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.util.HandledRunnable;
import com.telvilix.widgets.BottomlessDividerItemDecoration;

import java.util.concurrent.TimeUnit;

public abstract class BaseMultiChanDeviceViewHolder extends BaseDeviceViewHolder
{
    private final MultiChannelCursorAdapter mAdapter;
    private final ContentResolver mResolver;
    private final View mMultiChanWrapper;
    private final RecyclerView mList;
    private final MyContentObserver mContentObserver;
    /**
     * Set only when a detach released a cursor, so a reattach reloads just what was dropped and
     * not rows that were never shown.
     */
    private boolean mChannelsReleased;

    BaseMultiChanDeviceViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);

        mResolver = mContext.getContentResolver();
        // The observer's callbacks run on the main looper, so loadChannels touches the views on
        // the UI thread.
        mContentObserver = new MyContentObserver(new Handler(Looper.getMainLooper()));

        mMultiChanWrapper = view.findViewById(R.id.multichan_wrapper);

        // Channel rows animate in and out over 500 ms when added or removed.
        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(500);
        animator.setRemoveDuration(500);

        mAdapter = new MultiChannelCursorAdapter(mContext);

        // A span count of 1 makes the grid a single vertical column.
        GridLayoutManager manager = new GridLayoutManager(mContext, 1);

        mList = view.findViewById(R.id.channels);
        mList.setLayoutManager(manager);
        mList.setItemAnimator(animator);
        mList.setHasFixedSize(true);
        mList.setAdapter(mAdapter);
        mList.setVerticalScrollBarEnabled(false);
        mList.setHorizontalScrollBarEnabled(false);
        mList.setFocusable(false);
        mList.setClickable(false);

        // Nested scrolling is off so scroll gestures go to the outer list rather than this inner
        // one.
        ViewCompat.setNestedScrollingEnabled(mList, false);

        BottomlessDividerItemDecoration decoration = new BottomlessDividerItemDecoration(mContext,
            DividerItemDecoration.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(mContext, R.drawable.divider));
        mList.addItemDecoration(decoration);

        ToggleButton chevronBtn = view.findViewById(R.id.chevron);
        // The toggle starts in step with the list's current visibility. Unchecking uses GONE, so
        // the collapsed list takes no space.
        chevronBtn.setChecked(mList.getVisibility() == View.VISIBLE);
        chevronBtn.setOnCheckedChangeListener((compoundButton, b) ->
        {
            if (b)
            {
                mList.setVisibility(View.VISIBLE);
            } else
            {
                mList.setVisibility(View.GONE);
            }
        });

        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
        {
            @Override
            public void onViewAttachedToWindow(View v)
            {
                // Reload only if a detach released a cursor and nothing has refilled the adapter
                // since.
                if (mChannelsReleased)
                {
                    mChannelsReleased = false;

                    if (mAdapter.getCursor() == null)
                    {
                        maybeShowMultiChannels();
                    }
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v)
            {
                // Detaching stops observing and clears the adapter, so an off-screen row no longer
                // reacts to channel changes.
                Cursor cursor = mAdapter.getCursor();

                if (cursor != null)
                {
                    cursor.unregisterContentObserver(mContentObserver);
                    mAdapter.changeCursor(null);
                    mChannelsReleased = true;
                }
            }
        });
    }

    /**
     * Reads the device's online flag first; it stays false when the query returns null or finds no
     * row. Then it replaces the observed channel cursor with a fresh query for this device and
     * node, sorted by friendly name and then by _id.
     */
    private void loadChannels()
    {
        boolean online = false;

        Cursor c = mResolver.query(Uri.withAppendedPath(DevicesTable.CONTENT_URI, mDeviceId),
            new String[]
                {
                    "online"
                }, null, null, null);

        if (c != null)
        {
            if (c.moveToFirst())
            {
                online = c.getInt(c.getColumnIndex("online")) == 1;
            }

            c.close();
        }

        Cursor cursor = mAdapter.getCursor();

        // The old cursor is unregistered before the new one is registered, so repeated reloads do
        // not stack observers on cursors replaced here.
        if (cursor != null)
        {
            cursor.unregisterContentObserver(mContentObserver);
        }

        cursor = mResolver.query(ZWaveMultiChannelInfoTable.CONTENT_URI, null,
            "device_id_fkey = ? AND node_id_fkey = ?", new String[]
                {
                    mDeviceId, String.valueOf(mNodeId)
                }, "friendly_name, _id");

        if (cursor != null)
        {
            cursor.registerContentObserver(mContentObserver);
        }

        mAdapter.setOnline(online);
        mAdapter.changeCursor(cursor);

        // The section shows only with two or more channels. A count of 0 or 1, or a null cursor,
        // hides it.
        if (cursor != null && cursor.getCount() > 1)
        {
            mMultiChanWrapper.setVisibility(View.VISIBLE);
        } else
        {
            mMultiChanWrapper.setVisibility(View.GONE);
        }
    }

    /**
     * Loads channels only for a multi-channel device that is responding. Otherwise it hides the
     * section and empties the adapter.
     */
    private void maybeShowMultiChannels()
    {
        if (mSupportsMultiChannel.get() && isResponding())
        {
            loadChannels();
        } else
        {
            mMultiChanWrapper.setVisibility(View.GONE);
            mAdapter.changeCursor(null);
        }
    }

    /**
     * The channel rows refresh 250 ms after the call, not at once. Both reset and the switch
     * toggle in BinarySwitchViewHolder go through here.
     */
    void requeryChannels()
    {
        new HandledRunnable()
        {
            @Override
            public void run()
            {
                mAdapter.forceRefresh();
            }
        }.executeDelayed(250);
    }

    @Override
    public void reset()
    {
        super.reset();
        requeryChannels();
    }

    @Override
    void sendCommands() throws Exception
    {
        super.sendCommands();
        // The ids are copied into locals so the delayed task uses the values current at
        // scheduling, even if the holder is rebound before it runs.
        final String deviceId = mDeviceId;
        final int nodeId = mNodeId;

        // Asked at most once per command request id under the endpoints key, and only while no
        // endpoint report is stored. Each scheduled request bumps mMultiplier, so delays step by
        // 125 ms: with mMultiplier at 2 before this call, the request runs after 375 ms.
        if (mSupportsMultiChannel.get() && !mStaticStateData.has("multiChannelEndPointReport") &&
            sMarshaller.isFirstIssue(mCommandRequestId, "endpoints"))
        {
            App.sScheduledExecutor.schedule(() ->
            {
                CommPathChooser.getBestPath(deviceId)
                    .requestZwaveMultiChannelEndpointsCount(deviceId, nodeId);
            }, 125L * ++mMultiplier, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    void setupUI() throws Exception
    {
        maybeShowMultiChannels();
    }

    private class MyContentObserver extends ContentObserver
    {
        MyContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications()
        {
            return true;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // Re-queries and registers on the new cursor rather than refreshing the old one.
            loadChannels();
        }
    }
}
