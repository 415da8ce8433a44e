/*
 * Shows a scene's configured conditions from a cursor and, for time-based conditions, draws a
 * day-long range bar with one tick per minute. Each row is bound by first filling the holder's
 * scene member from the cursor, then setting the icon and name, then building the detail view. The
 * detail step reads the row's JSON member data and picks pin positions, pin labels and per-minute
 * tick colours by condition type. Sunrise and sunset are turned into minutes-of-day once, at
 * construction. A single colour list is shared by all rows and is refilled on every bind.
 */
package com.telvilix.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.appyvet.materialrangebar.IRangeBarFormatter;
import com.appyvet.materialrangebar.RangeBar;
import com.telvilix.R;
import com.telvilix.adapters.viewholders.SceneMemberViewHolder;
import com.telvilix.enums.helix.SceneMemberValueType;
import com.telvilix.listeners.OnItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ConditionsCursorAdapter extends TriggersCursorAdapter
{
	/**
	 * Colour for minutes outside the condition's active window; transparent, so only active
	 * minutes show.
	 */
	private int mInactiveColor;
	private int mActiveColor;
	/**
	 * Minutes since midnight, fixed at construction from the inherited sunrise and sunset
	 * calendars, so they do not follow later changes to those calendars.
	 */
	private int mSunriseMinutes;
	private int mSunsetMinutes;
	/**
	 * Reused across binds; it is cleared before each refill so a row never inherits another row's
	 * ticks.
	 */
	private final ArrayList<Integer> mColors = new ArrayList<>();

	public ConditionsCursorAdapter(Context context, String deviceType, OnItemClickListener listener)
	{
		super(context, deviceType, listener);

		mInactiveColor = ContextCompat.getColor(context, android.R.color.transparent);
		mActiveColor = ContextCompat.getColor(context, android.R.color.holo_green_light);

		// For example, a sunrise at 6:45 gives 6 * 60 + 45 = 405 minutes.
		mSunriseMinutes = (mSunrise.get(Calendar.HOUR_OF_DAY) * 60) + mSunrise.get(Calendar.MINUTE);
		mSunsetMinutes = (mSunset.get(Calendar.HOUR_OF_DAY) * 60) + mSunset.get(Calendar.MINUTE);
	}

	@SuppressLint("DefaultLocale")
	@Override
	void buildMemberDetail(SceneMemberViewHolder holder, SceneMemberValueType memberType)
	{
		super.buildMemberDetail(holder, memberType);

		// The bar starts hidden and is shown only at the end of a time case, so bad JSON or a
		// non-time condition leaves it hidden.
		holder.mRangBarWrapper.setVisibility(View.GONE);

		JSONObject memberData;
		try
		{
			memberData = new JSONObject(holder.mMemberData);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}
		switch (memberType)
		{
			case TIME_BEFORE:
			case TIME_AFTER:
			case TIME_AFTER_SUNRISE:
			case TIME_BEFORE_SUNRISE:
			case TIME_SUNRISE:
			case TIME_AFTER_SUNSET:
			case TIME_BEFORE_SUNSET:
			case TIME_SUNSET:
			{
				// Missing keys read as 0, which later means "no offset".
				int hour = memberData.optInt("hour", 0);
				int minute = memberData.optInt("minute", 0);
				int minutes = 0;

				IRangeBarFormatter formatter;
				RangeBar.PinTextFormatter pinTextFormatter;
				if (memberType == SceneMemberValueType.TIME_BEFORE || memberType == SceneMemberValueType.TIME_AFTER)
				{
					// Both formatters ignore the tick value and always show the stored time in
					// 12-hour form, so hour 13, minute 5 shows as "1:05" on every pin.
					formatter = value -> String.format("%1d:%02d", hour > 12 ? (hour - 12) : hour, minute);
					pinTextFormatter = value -> String.format("%1d:%02d", hour > 12 ? (hour - 12) : hour, minute);
				}
				else
				{
					formatter = value ->
					{
						try
						{
							int minutes1 = Integer.parseInt(value);
							// 720 minutes is noon: a pin before noon is labelled sunrise and any
							// later pin sunset. A value that is not an integer is shown unchanged.
							if (minutes1 < 720)
							{
								return mContext.getString(R.string.sunrise);
							}
							else
							{
								return mContext.getString(R.string.sunset);
							}

						}
						catch (Exception ignored)
						{
						}
						return value;
					};
					pinTextFormatter = value ->
					{
						try
						{
							int minutes1 = Integer.parseInt(value);
							if (minutes1 < 720)
							{
								return mContext.getString(R.string.sunrise);
							}
							else
							{
								return mContext.getString(R.string.sunset);
							}

						}
						catch (Exception ignored)
						{
						}
						return value;
					};
				}
				holder.mRangeBar.setFormatter(formatter);
				holder.mRangeBar.setPinTextFormatter(pinTextFormatter);

				if (memberType == SceneMemberValueType.TIME_BEFORE_SUNRISE || memberType == SceneMemberValueType.TIME_AFTER_SUNRISE)
				{
					holder.mRangeBar.setRangePinsByValue(mSunriseMinutes, mSunriseMinutes);
					minutes = mSunriseMinutes;
				}
				else if (memberType == SceneMemberValueType.TIME_BEFORE_SUNSET || memberType == SceneMemberValueType.TIME_AFTER_SUNSET)
				{
					holder.mRangeBar.setRangePinsByValue(mSunsetMinutes, mSunsetMinutes);
					minutes = mSunsetMinutes;
				}
				else if (memberType == SceneMemberValueType.TIME_BEFORE || memberType == SceneMemberValueType.TIME_AFTER)
				{
					minutes = (hour * 60) + minute;
					holder.mRangeBar.setRangePinsByValue(minutes, minutes);
				}
				else
				{
					// Only TIME_SUNRISE and TIME_SUNSET reach this branch; both show the whole
					// daylight span, sunrise to sunset. Here minutes stays 0, but these two types
					// never read it.
					holder.mRangeBar.setRangePinsByValue(mSunriseMinutes, mSunsetMinutes);
				}

				String part;
				// A zero duration means no offset, so "offset" is read only when some hour or
				// minute is set.
				if (hour <= 0 && minute <= 0)
				{
					part = null;
				}
				else
				{
					part = memberData.optString("offset");
				}
				if (!TextUtils.isEmpty(part))
				{
					int duration = (hour * 60) + minute;
					// Only "before", in any case, subtracts; any other non-empty offset adds.
					// Example: TIME_AFTER_SUNSET with sunset at 1140, hour 1, minute 30 and offset
					// "after" gives 1140 + 90 = 1230, so the ticks from minute 1230 onwards turn
					// green.
					if (part.equalsIgnoreCase("before"))
					{
						minutes -= duration;
					}
					else
					{
						minutes += duration;
					}
				}

				mColors.clear();
				if (memberType == SceneMemberValueType.TIME_BEFORE_SUNRISE || memberType == SceneMemberValueType.TIME_BEFORE_SUNSET || memberType == SceneMemberValueType.TIME_BEFORE)
				{
					// 1440 ticks is one per minute of the day. "Before" types light every minute
					// up to and including the computed minute.
					for (int i = 0; i < 1440; ++i)
					{
						if (i <= minutes)
						{
							mColors.add(mActiveColor);
						}
						else
						{
							mColors.add(mInactiveColor);
						}
					}
				}
				else if (memberType == SceneMemberValueType.TIME_AFTER_SUNRISE || memberType == SceneMemberValueType.TIME_AFTER_SUNSET || memberType == SceneMemberValueType.TIME_AFTER)
				{
					for (int i = 0; i < 1440; ++i)
					{
						if (i >= minutes)
						{
							mColors.add(mActiveColor);
						}
						else
						{
							mColors.add(mInactiveColor);
						}
					}
				}
				else if (memberType == SceneMemberValueType.TIME_SUNRISE)
				{
					for (int i = 0; i < 1440; ++i)
					{
						// TIME_SUNRISE lights daylight, sunrise to sunset inclusive.
						if (i >= mSunriseMinutes && i <= mSunsetMinutes)
						{
							mColors.add(mActiveColor);
						}
						else
						{
							mColors.add(mInactiveColor);
						}
					}
				}
				else if (memberType == SceneMemberValueType.TIME_SUNSET)
				{
					for (int i = 0; i < 1440; ++i)
					{
						// TIME_SUNSET lights the complement: every minute up to sunrise and from
						// sunset onwards, both ends included.
						if (i > mSunriseMinutes && i < mSunsetMinutes)
						{
							mColors.add(mInactiveColor);
						}
						else
						{
							mColors.add(mActiveColor);
						}
					}
				}
				holder.mRangeBar.setTickColors(mColors);

				holder.mRangBarWrapper.setVisibility(View.VISIBLE);

				break;
			}
			case TIME_FRAME:
			{
				IRangeBarFormatter formatter = value ->
				{
					try
					{
						// The tick value is minutes since midnight, shown in 12-hour form: 810
						// gives hours 13, shown as 1, and minutes 30, so "1:30". Noon-hour values
						// keep 12.
						int minutes1 = Integer.parseInt(value);
						int hours = minutes1 / 60;
						hours = hours > 12 ? (hours - 12) : hours;
						int minutes2 = minutes1 % 60;
						return String.format("%1d:%02d", hours, minutes2);
					}
					catch (Exception ignored)
					{
					}
					return value;
				};
				RangeBar.PinTextFormatter pinTextFormatter = value ->
				{
					try
					{
						int minutes1 = Integer.parseInt(value);
						int hours = minutes1 / 60;
						hours = hours > 12 ? (hours - 12) : hours;
						int minutes2 = minutes1 % 60;
						return String.format("%1d:%02d", hours, minutes2);
					}
					catch (Exception ignored)
					{
					}
					return value;
				};

				holder.mRangeBar.setFormatter(formatter);
				holder.mRangeBar.setPinTextFormatter(pinTextFormatter);

				int hour1 = memberData.optInt("startHour");
				int minute1 = memberData.optInt("startMinute");
				int minutes1 = (hour1 * 60) + minute1;

				int hour2 = memberData.optInt("endHour");
				int minute2 = memberData.optInt("endMinute");
				int minutes2 = (hour2 * 60) + minute2;

				// The start and end each default to 0 when their keys are missing.
				holder.mRangeBar.setRangePinsByValue(minutes1, minutes2);

				mColors.clear();
				for (int i = 0; i < 1440; ++i)
				{
					// If the end is before the start, no minute passes this test, so the whole bar
					// stays uncoloured.
					if (i >= minutes1 && i <= minutes2)
					{
						mColors.add(mActiveColor);
					}
					else
					{
						mColors.add(mInactiveColor);
					}
				}
				holder.mRangeBar.setTickColors(mColors);

				holder.mRangBarWrapper.setVisibility(View.VISIBLE);

				break;
			}
		}
	}

	@Override
	public CharSequence getSectionHeader(final int position)
	{
		// The header text is fixed and does not depend on the position.
		return mContext.getString(R.string.conditions_header);
	}

	@Override
	public boolean isSection(final int position)
	{
		// Only the first row carries the section header.
		return position == 0;
	}

	@Override
	public void onBindViewHolder(SceneMemberViewHolder holder, Cursor cursor)
	{
		// Runs first because every line below reads holder.mSceneMember, which this call fills
		// from the cursor row.
		getSceneMember(holder, cursor);

		try
		{
			holder.mIcon.setImageResource(holder.mSceneMember.getCondIconId());
			holder.mName.setText(holder.mSceneMember.getCondStringId());
			buildMemberDetail(holder, holder.mSceneMember.getSceneMemberValueType());
		}
		catch (Exception e)
		{
			// A failure is only logged, so the row stays partly bound rather than crashing the
			// list.
			e.printStackTrace();
		}
	}
}
