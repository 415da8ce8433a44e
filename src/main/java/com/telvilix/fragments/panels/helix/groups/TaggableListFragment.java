/*
 * Provides the shared base for the taggable item lists: subclasses fill the query fields in
 * setOptions, and this class loads them into a TaggableCursorAdapter with a CursorLoader.
 * onViewCreated calls setOptions before the parent setup and before initLoader, so the fields are
 * ready when onCreateLoader reads them. Each subclass aliases its name column to ITEM_NAME_COLUMN
 * so one adapter can show any source.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.telvilix.adapters.CursorRecyclerViewAdapter;
import com.telvilix.adapters.TaggableCursorAdapter;
import com.telvilix.fragments.CustomListFragment;

public abstract class TaggableListFragment extends CustomListFragment implements LoaderManager
    .LoaderCallbacks<Cursor> {
  public static final String ITEM_NAME_COLUMN = "item_name";

  /**
   * Id of the tag being edited, passed to the adapter and used by some subclass queries; it must
   * be set before onViewCreated.
   */
  String mTagId;
  Uri mUri;
  String[] mProjection;
  String mSelection;
  String[] mSelectionArgs;
  String mSort;

  @Override
  protected void createAdapter() {
    mAdapter = new TaggableCursorAdapter(getActivity(), mDeviceId, mTagId,
        mUri);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment is shown as an embedded pager page, not as a dialog of its own.
    setShowsDialog(false);
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    return new CursorLoader(getActivity(), mUri, mProjection,
        mSelection, mSelectionArgs, mSort);
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    ((CursorRecyclerViewAdapter) mAdapter).swapCursor(data);
    setListShown(true);
    updateEmptyStatus();
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    ((CursorRecyclerViewAdapter) mAdapter).swapCursor(null);
    setListShown(true);
    updateEmptyStatus();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Runs first so the query fields and mUri exist before the parent setup and before the loader
    // starts.
    setOptions();
    super.onViewCreated(view, savedInstanceState);


    LoaderManager.getInstance(this).initLoader(0, null, this);
  }

  public void setTagId(String tagId) {
    mTagId = tagId;
  }

  abstract void setOptions();
}
