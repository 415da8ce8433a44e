/*
 * Base class for list screens. It puts a RecyclerView in a staggered grid and switches between a
 * progress view and the list. It also shows an empty message or an add button when the adapter
 * holds too few items. Subclasses must build mAdapter in createAdapter, which onViewCreated calls
 * before attaching the list. They then call setListShown, setSwipeEnabled and updateEmptyStatus as
 * their data loads. The socket, click, refresh and showcase methods are empty hooks for subclasses
 * to fill in.
 */
package com.telvilix.fragments;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

/**
 * Base list screen with swipe refresh, an empty view and an optional add button
 */

public abstract class CustomListFragment extends SocketAwareFragment
        implements OnItemClickListener, OnItemLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
    protected RecyclerView.Adapter       mAdapter;
    protected boolean                    mHasBeenShowcased;
    /**
     * Example: with a value of 1, an adapter holding one item still counts as empty.
     */
    protected int                        mMinListCount; // if size is greater than this, we're not empty
    protected StaggeredGridLayoutManager mLayoutManager;
    protected SwipeRefreshLayout         mSwipe;
    private View       mAddButtonWrapper;
    private Button     mAddButton;
    private TextView   mEmptyView;
    /**
     * Must be set through forceShowcase before onViewCreated to take effect there.
     */
    private boolean    mForceShowcase;
    private RecyclerView mList;
    private View       mListContainer;
    private boolean    mListShown;
    private View       mProgressContainer;
    private boolean    mSupportsAdding;

    protected void calculateTarget()
    {
    }

    protected abstract void createAdapter();

    protected void forceShowcase(boolean enable)
    {
        mForceShowcase = enable;
    }

    public RecyclerView getListView()
    {
        return mList;
    }

    /**
     * Returns 0 when the platform defines no status bar height dimension.
     */
    protected int getStatusBarHeight()
    {
        int statusBarHeight = 0;
        Resources resources = getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
        {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        return statusBarHeight;
    }

    @Override
    protected void onSocketConnected()
    {
    }

    @Override
    protected void onSocketDisconnected()
    {
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Reads the column count again so the grid matches the new orientation or screen size.
        int spanCount = getResources().getInteger(R.integer.columns);
        mLayoutManager.setSpanCount(spanCount);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    @Override
    public void onItemClick(View view, int position, long id)
    {
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id)
    {
        return false;
    }

    @Override
    public void onRefresh()
    {
    }

    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        mProgressContainer = view.findViewById(R.id.progressContainer);
        mListContainer = view.findViewById(R.id.listContainer);
        mEmptyView = view.findViewById(R.id.emptyText);
        mAddButtonWrapper = view.findViewById(R.id.addButton_wrapper);
        mAddButton = view.findViewById(R.id.addButton);

        int pullPadding = getResources().getDimensionPixelSize(R.dimen.pull_distance);

        mSwipe = view.findViewById(R.id.swiperefresh);
        mSwipe.setColorSchemeResources(R.color.accent);
        mSwipe.setOnRefreshListener(this);
        mSwipe.setDistanceToTriggerSync(pullPadding);
        // Pull-to-refresh stays off until a subclass calls setSwipeEnabled(true).
        mSwipe.setEnabled(false);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setAddDuration(500);
        itemAnimator.setRemoveDuration(500);

        // Must run before setAdapter below, because the subclass fills in mAdapter here.
        createAdapter();

        int spanCount = getResources().getInteger(R.integer.columns);
        mLayoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        mList = view.findViewById(R.id.list);
        mList.setLayoutManager(mLayoutManager);
        mList.setItemAnimator(itemAnimator);
        // The grid does not resize for content changes, so adapter updates do not trigger a full
        // relayout.
        mList.setHasFixedSize(true);
        mList.setAdapter(mAdapter);
        mList.setVerticalScrollBarEnabled(true);
        mList.setHorizontalScrollBarEnabled(false);

        if(mForceShowcase)
        {
            maybeDisplayShowcase();
        }
    }

    /**
     * The add-button, empty-text and refresh setters use views found in onViewCreated, so they
     * only work after that has run.
     */
    public void setAddButtonClickListener(View.OnClickListener onClickListener)
    {
        mAddButton.setOnClickListener(onClickListener);
    }

    public void setAddButtonText(CharSequence text)
    {
        mAddButton.setText(text);
    }

    public void setAddButtonText(int resId)
    {
        mAddButton.setText(resId);
    }

    public void setEmptyText(CharSequence text)
    {
        mEmptyView.setText(text);
    }

    public void setEmptyText(int resId)
    {
        mEmptyView.setText(resId);
    }

    public void setListShown(boolean shown)
    {
        // Skips the cross-fade when the state is unchanged, so repeated calls do not restart the
        // animations.
        if(mListShown == shown)
        {
            return;
        }

        mListShown = shown;
        if(shown)
        {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        }
        else
        {
            mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }
    }

    public void setRefreshing(boolean refreshing)
    {
        mSwipe.setRefreshing(refreshing);
    }

    public void setSupportsAdding(boolean supportsAdding)
    {
        mSupportsAdding = supportsAdding;
    }

    public void setSwipeEnabled(boolean enabled)
    {
        mSwipe.setEnabled(enabled);
    }

    public boolean supportsAdding()
    {
        return mSupportsAdding;
    }

    protected void updateEmptyStatus()
    {
        updateEmptyStatus(false);
    }

    protected void updateEmptyStatus(boolean triggerShowcase)
    {
        // A null adapter also counts as empty.
        boolean empty = mAdapter == null || mAdapter.getItemCount() <= mMinListCount;
        // A screen that supports adding shows the add button instead of the empty text. A
        // non-empty list hides both.
        if(mSupportsAdding && empty)
        {
            mEmptyView.setVisibility(View.GONE);
            mAddButtonWrapper.setVisibility(View.VISIBLE);

            if(triggerShowcase)
            {
                maybeDisplayShowcase();
            }
        }
        else if(empty)
        {
            mEmptyView.setVisibility(View.VISIBLE);
            mAddButtonWrapper.setVisibility(View.GONE);

            if(triggerShowcase)
            {
                maybeDisplayShowcase();
            }
        }
        else
        {
            mEmptyView.setVisibility(View.GONE);
            mAddButtonWrapper.setVisibility(View.GONE);
        }

        // The list is always made visible, even when empty, so the empty view or add button can
        // show on top of it.
        mList.setVisibility(View.VISIBLE);
    }

    protected void maybeDisplayShowcase()
    {
    }
}
