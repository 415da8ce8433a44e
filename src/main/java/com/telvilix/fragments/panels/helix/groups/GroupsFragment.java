/*
 * Lists the tag groups of one device and routes user actions on them to a GroupClickHandler. A
 * CursorLoader with id 0 queries TagsTable for rows whose device_id_fkey matches mDeviceId and
 * feeds the cursor to a GroupsCursorAdapter, and the loader is restarted on resume and on swipe
 * refresh. Taps, long taps, popup menu picks, the options menu and the add button all end up in
 * mClickHandler, which exists only between onViewCreated and onDestroyView. On first display a
 * one-time showcase points at the add action in the action bar, and a persisted id keeps it from
 * showing again.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.telvilix.R;
import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.GroupsCursorAdapter;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Persistence;

public class GroupsFragment extends CustomListFragment implements
    LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener {

  /**
   * Screen point the showcase highlights, filled by calculateTarget just before the showcase is
   * built.
   */
  private PointTarget mTarget;
  /**
   * Created in onViewCreated and destroyed in onDestroyView, so it is null before the first view
   * exists.
   */
  private GroupClickHandler mClickHandler;

  @Override
  public void calculateTarget() {
    // Aims at the right end of the action bar: x = screen width − horizontal margin − 6dp, y =
    // status bar height + half the action bar height. For example, width 1080, margin 48 and
    // density 3 give 1080 − 48 − 18 = 1014, and a 72px status bar with a 168px action bar gives y
    // = 72 + 84 = 156.
    int topSpace = getStatusBarHeight();
    Resources res = getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    int actionBarSize = 0;
    TypedValue typedValue = new TypedValue();
    // If the theme has no actionBarSize, the size stays 0 and y falls on the bottom edge of the
    // status bar.
    if (getActivity().getTheme().resolveAttribute(
        android.R.attr.actionBarSize, typedValue, true)) {
      actionBarSize = TypedValue.complexToDimensionPixelSize(typedValue.data, metrics);
    }

    int horizontalPadding = res.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
    // Shift the x position left by half of a 12dp action bar padding
    int defaultActionbarPadding = (int) (12 * metrics.density);
    int x = metrics.widthPixels - horizontalPadding - (defaultActionbarPadding / 2);
    int y = topSpace + (actionBarSize / 2);
    mTarget = new PointTarget(x, y);
  }

  @Override
  protected void createAdapter() {
    mAdapter = new GroupsCursorAdapter(getActivity(), this, this);
  }

  @Override
  public void maybeDisplayShowcase() {
    // Once shown in this instance, the persisted flag is not read again.
    if(mHasBeenShowcased) {
      return;
    }
    mHasBeenShowcased = Persistence.hasBeenShowcased(getActivity(), 2131361888L);
    if(!mHasBeenShowcased) {
      // The flag is saved before the showcase appears, so closing the app mid-showcase does not
      // show it again; mHasBeenShowcased takes whatever saveShowcaseId returns.
      mHasBeenShowcased = Persistence.saveShowcaseId(getActivity(),
          2131361888L, true);
      // The target is recomputed here so it matches the current screen width.
      calculateTarget();
      ShowcaseView.Builder builder = new ShowcaseView.Builder(getActivity());
      builder.setTarget(mTarget)
      .setContentTitle(R.string.add_a_group)
      .setContentText(R.string.add_a_group_description)
      .hideOnTouchOutside()
      .withMaterialShowcase()
      .blockAllTouches()
      .setStyle(R.style.CustomShowcaseTheme)
      .build()
      .show();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    mLayoutManager.setSpanCount(mLayoutManager.getSpanCount() + 1);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the fragment instance across configuration changes; its view and click handler are
    // still rebuilt through onDestroyView and onViewCreated.
    setRetainInstance(true);
    setHasOptionsMenu(true);
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    // A null projection returns all columns, and rows are ordered by sort, with tag_name breaking
    // ties.
    return new CursorLoader(getActivity(), TagsTable.CONTENT_URI, null,
        "device_id_fkey = ?", new String[]{mDeviceId},
        "sort, tag_name");
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    inflater.inflate(R.menu.groups_menu, menu);
  }

  @Override
  public void onDestroyView() {
    // The handler is torn down before the parent releases the view, matching its creation in
    // onViewCreated.
    mClickHandler.destroy();

    super.onDestroyView();
  }

  @Override
  public void onItemClick(View view, int position, long id) {
    CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter)
        mAdapter;
    Cursor c = adapter.getCursor();
    // The adapter's cursor is shared, so it is moved to the tapped row before _id and tag_name are
    // read by column name.
    c.moveToPosition(position);
    String tagId = c.getString(c.getColumnIndex("_id"));
    String tagName = c.getString(c.getColumnIndex(
        "tag_name"));
    mClickHandler.handleClick(tagId, tagName);
  }

  @Override
  public boolean onItemLongClick(View view, int position, long id) {
    // Users who are not master users get a normal click instead of the edit menu, and the event is
    // consumed.
    if(!HelixUser.getUser(getActivity(), mDeviceId).isMasterUser()) {
      onItemClick(view, position, id);
      return true;
    }
    CursorRecyclerViewAdapter adapter = (CursorRecyclerViewAdapter)
        mAdapter;
    Cursor c = adapter.getCursor();
    c.moveToPosition(position);
    String tagId = c.getString(c.getColumnIndex("_id"));
    String tagName = c.getString(c.getColumnIndex(
        "tag_name"));
    // The selected id and name are stored on the handler first, because the popup menu's later
    // onMenuItemClick only reaches the handler and no longer knows the row.
    mClickHandler.setSelectedGroupId(tagId);
    mClickHandler.setSelectedGroupName(tagName);
    return mClickHandler.handleLongClick(view);
  }

  @Override
  public void onLoadFinished(Loader loader, Cursor data) {
    ((CursorRecyclerViewAdapter) mAdapter).swapCursor(data);
    // This shows the list, updates the empty view and stops the swipe refresh spinner, which
    // onRefresh started by restarting the loader.
    setListShown(true);
    updateEmptyStatus(true);
    setRefreshing(false);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
    setListShown(true);
    updateEmptyStatus();
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return mClickHandler.onMenuItemClick(item);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    if(item.getItemId() == R.id.add_group) {
      mClickHandler.showAddDialog();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRefresh() {
    // Restarting discards the previous query and runs a new one, and its result arrives in
    // onLoadFinished.
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  @Override
  public void onResume() {
    super.onResume();
    LoaderManager.getInstance(this).restartLoader(0, null, this);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    forceShowcase(true);
    super.onViewCreated(view, savedInstanceState);
    setSwipeEnabled(true);
    // A new handler is made for each view and bound to the child fragment manager it uses for
    // dialogs.
    mClickHandler = new GroupClickHandler(getActivity(),
        getChildFragmentManager(), mDeviceId);
    mLayoutManager.setSpanCount(mLayoutManager.getSpanCount() + 1);
    setEmptyText(R.string.no_groups);
    // The list stays hidden until the first onLoadFinished calls setListShown(true).
    setListShown(false);

    // initLoader reuses loader 0 if one already exists for this retained fragment, so rotation
    // does not start a second query.
    LoaderManager.getInstance(this).initLoader(0, null, this);
    setSupportsAdding(true);
    setAddButtonText(R.string.add_a_group);
    // The floating add button calls modifyGroup, while the add_group menu item calls
    // showAddDialog.
    setAddButtonClickListener(view1 -> mClickHandler.modifyGroup());
  }
}
