/*
 * Holds the name, detail and on/off switch views of one scene row, plus public fields carrying
 * that scene's data. Click and long-click handling is passed to BaseViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import org.json.JSONArray;

/**
 * ViewHolder class for the main scenes list
 */
public final class SceneViewHolder extends BaseViewHolder {

    public final TextView mName;
    public final TextView mDetail;
    public final SwitchCompat mState;

    /**
     * Both arrays start empty rather than null.
     */
    public JSONArray mActions = new JSONArray();
    public JSONArray mTriggers = new JSONArray();
    /**
     * Both ids are 0 until assigned.
     */
    public int mSceneId;
    public int mSceneAltId;
    public String mSceneName;
    public String mDeviceId;

    public SceneViewHolder(final View itemView, final OnItemClickListener itemClickListener, final OnItemLongClickListener itemLongClickListener) {
        super(itemView, itemClickListener, itemLongClickListener);

        mName = itemView.findViewById(R.id.name);
        mDetail = itemView.findViewById(R.id.details);
        mState = itemView.findViewById(R.id.state);
    }
}
