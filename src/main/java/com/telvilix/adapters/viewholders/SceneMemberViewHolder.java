/*
 * Holds the views of one scene member row and routes clicks to an OnItemClickListener, from the
 * whole row when forClick is true or only from the options icon otherwise. Each click handler sets
 * the row view's tag just before the call and passes that view, so the listener reads the member
 * or the holder from the tag.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyvet.materialrangebar.RangeBar;
import com.telvilix.R;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.listeners.OnItemClickListener;

/**
 * ViewHolder class for scene members
 */
public final class SceneMemberViewHolder extends RecyclerView.ViewHolder {
    public final TextView mName;
    public final TextView mDetail;
    public final ImageView mIcon;
    public final View mView;
    public final ImageView mOptions;
    public final RangeBar mRangeBar;

    public final LinearLayout mRangBarWrapper;

    public SceneMemberViewHolder(final View itemView, final OnItemClickListener listener, boolean forClick) {
        super(itemView);
        mView = itemView;
        mIcon = itemView.findViewById(R.id.icon);
        mName = itemView.findViewById(R.id.name);
        mDetail = itemView.findViewById(R.id.detail);
        mOptions = itemView.findViewById(R.id.scene_member_options);
        mRangeBar = itemView.findViewById(R.id.sunrise_sunset_bar);
        mRangBarWrapper = itemView.findViewById(R.id.sunrise_sunset_wrapper);
        // Consume all touches so the bars are display-only
        mRangeBar.setOnTouchListener((v, event) -> true);
        // The background bar is disabled and also consumes its touches, so touching it produces no
        // reaction.
        View border = itemView.findViewById(R.id.background_bar);
        border.setOnTouchListener((v, event) -> true);
        border.setEnabled(false);

        if (listener != null){
            if (forClick) {
                itemView.setOnClickListener(view -> {
                    // mSceneMember is read when the click happens, so the tag carries the member
                    // bound most recently, not the one present at construction.
                    itemView.setTag(mSceneMember);
                    listener.onItemClick(
                            itemView,
                            getAdapterPosition(),
                            getItemId()
                    );
                });
            } else {
                mOptions.setOnClickListener(view -> {
                    // Here the holder itself is the tag, which gives the listener all its public
                    // fields, such as mMemberData and mUnconditional.
                    itemView.setTag(this);
                    listener.onItemClick(
                            itemView,
                            getAdapterPosition(),
                            getItemId()
                    );
                });
            }
        }
    }

    public boolean mUnconditional;
    public SceneMember mSceneMember;
    /**
     * Defaults to the text of an empty JSON object rather than null.
     */
    public String mMemberData = "{}";
}
