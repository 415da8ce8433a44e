package com.telvilix.listeners;

import android.view.View;

/**
 * Long-click counterpart of OnItemClickListener. The return value is handed back to the view, so
 * true consumes the long click.
 */
public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position, long id);
}
