/*
 * Lists every scene trigger that can act as a condition, sorted by its localized condition name,
 * so the user can pick one. The list is built from the trigger enum, with access-code conditions
 * left out for Simon Connect devices. Each row shows the trigger's condition icon and name and
 * hides its options view.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.view.View;

import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.helix.SceneTrigger;
import com.telvilix.listeners.OnItemClickListener;

import java.util.Collections;

public class ConditionsEnumAdapter extends TriggersEnumAdapter
{
	public ConditionsEnumAdapter(Context context, OnItemClickListener listener, String deviceType)
	{
		super(context, listener, deviceType);
	}

	@Override
	void buildList()
	{
		// Walks the triggers in enum order. Sorting happens separately in sortList.
		for (SceneTrigger member : SceneTrigger.values())
		{
			if(mDeviceType == DeviceType.SIMON_CONNECT && member == SceneTrigger.ACCESS_CODE)
			{
				// access code conditions aren't offered for Simon Connect
				continue;
			}
			if (member.isCondition())
			{
				mMembers.add(member);
			}
		}
	}

	@Override
	void sortList()
	{
		// Compares the localized strings with String.compareTo, which orders by character code and
		// is case-sensitive, so the order can change with the device language.
		Collections.sort(mMembers, (o1, o2) ->
		{
			String name1 = mContext.getString(o1.getCondStringId());
			String name2 = mContext.getString(o2.getCondStringId());
			return name1.compareTo(name2);
		});
	}

	@Override
	public void onBindViewHolder(SceneMemberViewHolder holder, final int position)
	{
		final SceneTrigger member = getItem(position);
		// Stores the trigger on the holder so that click handling can tell which condition was
		// chosen.
		holder.mSceneMember = member;
		holder.mIcon.setImageResource(member.getCondIconId());
		holder.mOptions.setVisibility(View.GONE);
		holder.mName.setText(member.getCondStringId());
	}
}
