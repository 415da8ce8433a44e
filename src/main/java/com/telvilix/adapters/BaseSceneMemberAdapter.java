/*
 * Base for the scene-member pickers. It keeps a list of members, fills it through a subclass's
 * buildList, drops members whose filter isEnabled rejects, sorts by label and binds each member as
 * an icon plus name. The capability flags declared here feed the subclasses' isEnabled.
 * notifyDatasetChanged is the only path shown that fills the list, so the list stays empty until
 * it is called.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneMember;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

abstract class BaseSceneMemberAdapter extends RecyclerView.Adapter<SceneMemberViewHolder> {
	final Context mContext;
	final DeviceType mDeviceType;
	/**
	 * Rebuilt from scratch on each notifyDatasetChanged; getItem casts entries back to the
	 * subclass's member type.
	 */
	Vector<SceneMember> mMembers = new Vector<>();

	private final LayoutInflater mInflater;
	private final OnItemClickListener mListener;

	boolean mHasBarrier;
	boolean mHasDimmer;
	boolean mHasLock;
	boolean mHasSwitch;
	boolean mHasTStat;

	BaseSceneMemberAdapter(final Context context, final OnItemClickListener listener, final String deviceId) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mListener = listener;
		// Resolved once at construction from the device id.
		mDeviceType = DeviceType.determineDeviceType(context, deviceId);
	}

	abstract void buildList();

	abstract SceneMember getItem(int position);

	@Override
	public long getItemId(final int position) {
		// Ids are positions, so they change whenever filtering or sorting moves an item.
		return position;
	}

	@Override
	public int getItemCount() {
		return mMembers.size();
	}

	abstract boolean isEnabled(SceneMemberFilter filter);

	/**
	 * Order matters: clear so rebuilds do not duplicate entries, build, filter out disabled
	 * members, then sort before notifying the RecyclerView.
	 */
	public void notifyDatasetChanged() {
		mMembers.clear();
		buildList();

		final Iterator<SceneMember> iterator = mMembers.iterator();
		while (iterator.hasNext()) {
			final SceneMember member = iterator.next();
			if (!isEnabled(member.getMemberFilter()))
				iterator.remove();
		}

		sortList();
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final SceneMemberViewHolder holder, final int position) {
		final SceneMember item = getItem(position);
		holder.mSceneMember = item;
		holder.mIcon.setImageResource(item.getIconId());
		// The options control is always hidden in this picker.
		holder.mOptions.setVisibility(View.GONE);
		holder.mName.setText(item.getStringId());
	}

	@Override
	public SceneMemberViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		final View view = mInflater.inflate(R.layout.list_item_scene_member, parent, false);
		return new SceneMemberViewHolder(view, mListener, true);
	}

	public void setHasBarrier(final boolean hasBarrier) {
		mHasBarrier = hasBarrier;
	}

	public void setHasDimmer(final boolean hasDimmer) {
		mHasDimmer = hasDimmer;
	}

	public void setHasLock(final boolean hasLock) {
		mHasLock = hasLock;
	}

	public void setHasSwitch(final boolean hasSwitch) {
		mHasSwitch = hasSwitch;
	}

	public void setHasTStat(final boolean hasTStat) {
		mHasTStat = hasTStat;
	}

	void sortList() {
		// Compares the resolved, localized labels with String.compareTo, which is case-sensitive.
		// The order therefore follows the current locale's strings, not enum order.
		Collections.sort(mMembers, (left, right) -> {
			final String leftString = mContext.getString(left.getStringId());
			final String rightString = mContext.getString(right.getStringId());

			return leftString.compareTo(rightString);
		});
	}
}
