package com.telvilix.listeners;

import android.view.View;

/**
 * Click callback for RecyclerView rows. The view holders pass the clicked row view, its adapter
 * position and its item id, all read at click time.
 */
public interface OnItemClickListener {
    void onItemClick(View view, int position, long id);
}
