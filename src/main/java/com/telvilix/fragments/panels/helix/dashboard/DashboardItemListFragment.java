/*
 * Favorites list for the dashboard, built on the group item list. onViewCreated first looks up
 * this device's favorites tag id and name, then runs the base setup, and finally configures the
 * empty text and an add button that opens group editing for that tag. Loaders with an id below 6
 * come from the base class. Higher ids query tags rows whose tags column contains the favorites
 * tag id, and those rows are labelled as groups. Section headers map each row's item_type to a
 * matching "favorite" string. A one-time showcase highlights a point near the top right of the
 * screen.
 */
package com.telvilix.fragments.panels.helix.dashboard;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.telvilix.R;
import com.telvilix.adapters.GroupItemsCursorAdapter;
import com.telvilix.content.TagsTable;
import com.telvilix.fragments.panels.helix.groups.GroupItemListFragment;
import com.telvilix.users.HelixUser;
import com.telvilix.util.Persistence;

public class DashboardItemListFragment extends GroupItemListFragment
{
    private PointTarget mTarget;

    @Override
    protected void calculateTarget()
    {
        //get the status bar height in pixels
        int statusBarHeight = getStatusBarHeight();

        Resources r = getResources();
        DisplayMetrics displayMetrics = r.getDisplayMetrics();
        TypedValue typedValue = new TypedValue();
        // If the theme does not resolve actionBarSize, the height stays 0 and the target falls to
        // the middle of the status bar.
        int actionBarHeight = 0;
        if(getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, displayMetrics);
        int sidePadding = r.getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        // 12 density-independent pixels converted to pixels, so a density of 3 gives 36.
        int floatingButtonPadding = (int) (displayMetrics.density * 12);
        // Example: widthPixels 1080, sidePadding 48 and a padding of 36 give x = 1080 - 48 - 18 =
        // 1014.
        int x = ((displayMetrics.widthPixels - sidePadding) - (floatingButtonPadding / 2));
        // The target sits halfway down the action bar. A status bar of 72 and an action bar of 168
        // give y = 72 + 84 = 156.
        int y = (statusBarHeight + (actionBarHeight / 2));
        mTarget = new PointTarget(x, y);
    }

    @Override
    protected void createAdapter()
    {
        mAdapter = new GroupItemsCursorAdapter(getActivity(), this, this, mTaskExecutor)
        {
            @Override
            public CharSequence getSectionHeader(int position)
            {
                // The empty string is returned when there is no cursor, when the position cannot
                // be reached, or when item_type matches none of the five ids.
                String sec_header = "";
                Cursor cursor = getCursor();
                if(cursor != null)
                {
                    if(cursor.moveToPosition(position))
                    {
                        // item_type holds a string resource id rather than a code of its own. For
                        // group rows it comes from the quoted literal put into the projection in
                        // onCreateLoader.
                        int item_type = cursor.getInt(cursor.getColumnIndex("item_type"));

                        int resId = 0;
                        if(item_type == R.string.cameras)
                        {
                            resId = R.string.favorite_cameras;
                        }
                        else if(item_type == R.string.devices)
                        {
                            resId = R.string.favorite_devices;
                        }
                        else if(item_type == R.string.scenes)
                        {
                            resId = R.string.favorite_scenes;
                        }
                        else if(item_type == R.string.zones)
                        {
                            resId = R.string.favorite_zones;
                        }
                        else if(item_type == R.string.groups)
                        {
                            resId = R.string.favorite_groups;
                        }

                        // A resId of 0 means no mapping was found, so getString is never called
                        // with it.
                        if(resId != 0)
                        {
                            // The string is resolved through the outer fragment, because this
                            // anonymous adapter has no getString of its own.
                            sec_header = DashboardItemListFragment.this.getString(resId);
                        }
                    }
                }
                return sec_header;
            }
        };

    }

    @Override
    protected void maybeDisplayShowcase()
    {
        // The in-memory flag skips the persistence lookup once the showcase has been handled in
        // this fragment.
        if(mHasBeenShowcased)
            return;

        // The persisted flag is keyed by a fixed showcase id, so it survives across sessions.
        mHasBeenShowcased = Persistence.hasBeenShowcased(getActivity(), 2131362473L);
        if(!mHasBeenShowcased)
        {
            // The showcase is recorded before it is displayed, so it is offered at most once even
            // if it is dismissed at once. The save result becomes the in-memory flag.
            mHasBeenShowcased = Persistence.saveShowcaseId(getActivity(),
                                                           2131362473L,
                                                           true);

            // calculateTarget must run before the builder, because mTarget is only assigned there.
            calculateTarget();

            new ShowcaseView.Builder(getActivity())
                    .setTarget(mTarget)
                    .setContentTitle(R.string.add_favorites_items)
                    .setContentText(R.string.add_favorite_items_description)
                    .hideOnTouchOutside()
                    .withMaterialShowcase()
                    .blockAllTouches()
                    .setStyle(R.style.CustomShowcaseTheme)
                    .build()
                    .show();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Ids 0 to 5 are created by the base list. Every id from 6 up builds the tag query below.
        if(id < 6)
        {
            return super.onCreateLoader(id, args);
        }

        // The projection adds a literal item_type column holding the groups string id ahead of all
        // columns. As a result getSectionHeader labels these rows with the favorite groups header.
        String[] projection = new String[] {"'" + R.string.groups + "' AS item_type", "*"};
        String selection = "device_id_fkey = ? AND tags LIKE ?";
        // LIKE with % on both sides matches any row whose tags text contains the favorites tag id
        // anywhere.
        String[] selection_args = new String[] {mDeviceId, "%" + mTagId + "%"};
        String sort_order = "tag_name";
        return new CursorLoader(getActivity(),
                                TagsTable.CONTENT_URI,
                                projection,
                                selection,
                                selection_args,
                                sort_order);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // mGroupName must be set before the query, because it is the tag_name selection argument.
        mGroupName = getString(R.string.favorites);

        // look up this device's favorites tag
        Cursor cursor = getActivity().getContentResolver().query(TagsTable.CONTENT_URI,
                                                                          new String[] {"_id"},
                                                                          "device_id_fkey = ? AND tag_name = ?",
                                                                          new String[] {mDeviceId, mGroupName},
                                                                          null);
        // If no favorites tag row exists, mTagId keeps whatever value it already had.
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                mTagId = cursor.getString(cursor.getColumnIndex("_id"));
            }
            // The cursor is closed as soon as the id has been read, because it is not handed to
            // any loader.
            cursor.close();
        }

        // The base setup runs only after mTagId and mGroupName are set, so whatever it starts sees
        // the favorites tag.
        super.onViewCreated(view, savedInstanceState);
        ((GroupItemsCursorAdapter) mAdapter).setHelixUser(HelixUser.getUser(getActivity(), mDeviceId));
        setEmptyText(R.string.no_favorites);
        setSupportsAdding(true);
        // Unlike the empty text, the button label is a literal string, not a string resource.
        setAddButtonText("Select Favorites");
        setAddButtonClickListener(v -> {
            // The favorites tag is passed in as the selected group, so modifyGroup edits which
            // items carry the favorites tag.
            mGroupClickHandler.setSelectedGroupId(mTagId);
            mGroupClickHandler.setSelectedGroupName(mGroupName);
            mGroupClickHandler.modifyGroup();
        });
    }
}
