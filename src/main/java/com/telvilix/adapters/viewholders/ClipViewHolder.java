/*
 * Holds the views of one clip row: text for the duration, type, start time and size, plus a GIF
 * view and a still image. The fields are public so the code that binds the row can fill them,
 * while clicks reach the listeners through BaseViewHolder.
 */
package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.whygraphics.gifview.gif.GIFView;

public class ClipViewHolder extends BaseViewHolder
{
    public final TextView mDuration, mType, mStart, mSize;
    public final GIFView mGIFView;
    public final ImageView mImage;

    public ClipViewHolder(View view, OnItemClickListener clickListener, OnItemLongClickListener longClickListener)
    {
        super(view, clickListener, longClickListener);

        mDuration = view.findViewById(R.id.duration);
        mGIFView = view.findViewById(R.id.gif_image);
        mImage = view.findViewById(R.id.clip_image);
        mSize = view.findViewById(R.id.size);
        mStart = view.findViewById(R.id.start_time);
        mType = view.findViewById(R.id.type);
    }
}
