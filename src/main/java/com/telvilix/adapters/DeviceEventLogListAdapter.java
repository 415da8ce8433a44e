/*
 * Shows a panel's event history as a list of event rows followed by one footer row. The footer
 * shows a progress bar until the owner calls setNoMore(true); after that it says there are no more
 * events. Each event row shows a formatted date, the partition, the description and, when present,
 * a user or zone line. The device type, resolved once from the given string, decides whether zone
 * names go through zone text tokens.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.igm.ZoneTextToken;
import com.telvilix.widgets.PanelEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DeviceEventLogListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	/**
	 * A single formatter is shared by all instances; SimpleDateFormat is not thread-safe, so it
	 * should only be used from one thread, here the UI thread.
	 */
	private static final SimpleDateFormat sDateFormatter = new SimpleDateFormat("EEE, LLL d 'at' h:mm:ss a zzz");
	private static final int FOOTER_VIEW = 1;

	private final DeviceType mDeviceType;
	private final LayoutInflater mInflater;
	private final ArrayList<PanelEvent> mItems;
	private final Context mContext;
	private boolean mNoMore;

	public DeviceEventLogListAdapter(Context context, String deviceType, ArrayList<PanelEvent> items)
	{
		mContext = context;
		mDeviceType = DeviceType.determineDeviceType(context, deviceType);
		mInflater = LayoutInflater.from(context);
		// The list is kept by reference, so changes the caller makes to it appear after a notify.
		mItems = items;
	}

	public PanelEvent getItem(int position)
	{
		return mItems.get(position);
	}

	@Override
	public int getItemCount()
	{
		// The extra slot is the footer, whose position equals the number of events.
		return (mItems == null) ? 0 : mItems.size() + 1; // plus one for the footer
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(final int position)
	{
		return position == mItems.size() ? FOOTER_VIEW : 0;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		// When mNoMore is false, the footer is left exactly as it was inflated or last bound.
		if(getItemViewType(position) == FOOTER_VIEW)
		{
			FooterViewHolder viewHolder = (FooterViewHolder) holder;
			if (mNoMore)
			{
				viewHolder.mFooterText.setText(R.string.no_more_events);
				viewHolder.mFooterProgress.setVisibility(View.GONE);
			}
		}
		else
		{
			final EventViewHolder viewHolder = (EventViewHolder) holder;
			final PanelEvent event = getItem(position);

			String date = sDateFormatter.format(event.getDateEntered());
			viewHolder.mEventDate.setText(date);
			viewHolder.mEventPartition.setText(mContext.getString(R.string.partition, event.getPartition()));
			viewHolder.mEventSummary.setText(event.getEventDescription());

			String userZoneType = event.getUserZoneType();
			String userZoneName = event.getUserZoneAlias();
			int userZoneNumber = event.getUserZoneNumber();

			if (TextUtils.isEmpty(userZoneType))
			{
				viewHolder.mEventUser.setVisibility(View.GONE);
			}
			else
			{
				viewHolder.mEventUser.setText(userZoneType);
				// A name that is empty or the literal text "null" gives "Type: number", for
				// example "User: 4".
				if (TextUtils.isEmpty(userZoneName) || userZoneName.equalsIgnoreCase("null"))
				{
					viewHolder.mEventUser.append(": " +userZoneNumber);
				}
				else
				{
					// With a name, the line becomes "Type number: name", for example "Zone 3:
					// Front Door". Type names other than zone and user get only "Type number".
					viewHolder.mEventUser.append(" " + userZoneNumber);
					if (userZoneType.equalsIgnoreCase("zone"))
					{
						if (mDeviceType == DeviceType.SIMON_CONNECT)
						{
							// On Simon Connect, the stored zone name is turned into display text
							// through ZoneTextToken before it is shown.
							viewHolder.mEventUser.append(": "+ ZoneTextToken.getZoneName(mContext, userZoneName));
						}
						else
						{
							viewHolder.mEventUser.append(": "+ userZoneName);
						}
					}
					else if (userZoneType.equalsIgnoreCase("user"))
					{
						viewHolder.mEventUser.append(": "+ userZoneName);
					}
				}
				viewHolder.mEventUser.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		if (viewType == FOOTER_VIEW)
		{
			View footerView =  mInflater.inflate(R.layout.list_footer_device_event, parent, false);
			return new FooterViewHolder(footerView);
		}
		else
		{
			View eventView = mInflater.inflate(R.layout.list_item_device_event, parent, false);
			return new EventViewHolder(eventView);
		}
	}

	/**
	 * Only sets the flag; the footer shows the new state once it is rebound, for example after a
	 * notify.
	 */
	public void setNoMore(boolean noMore)
	{
		mNoMore = noMore;
	}

	private static final class FooterViewHolder extends RecyclerView.ViewHolder
	{
		final ProgressBar mFooterProgress;
		final TextView mFooterText;

		FooterViewHolder(View view)
		{
			super(view);
			mFooterText = view.findViewById(R.id.footerText);
			mFooterProgress = view.findViewById(R.id.footerProgress);
		}
	}

	private static final class EventViewHolder extends RecyclerView.ViewHolder
	{
		final TextView mEventDate;
		final TextView mEventSummary;
		final TextView mEventUser;
		final TextView mEventPartition;

		EventViewHolder(View view)
		{
			super(view);
			mEventDate = view.findViewById(R.id.eventDate);
			mEventPartition = view.findViewById(R.id.eventPartition);
			mEventSummary = view.findViewById(R.id.eventSummary);
			mEventUser = view.findViewById(R.id.eventUser);
		}
	}
}
