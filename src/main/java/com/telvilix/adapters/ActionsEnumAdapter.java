/*
 * Lists every scene action that can be picked, except the Z-Wave all-on and all-off actions. Which
 * of them survive depends on capability flags set by the caller. The flags here and the ones
 * inherited from the base adapter all start false, so the setters must be called before the base
 * class's notifyDatasetChanged, which builds the list and removes every action whose filter
 * isEnabled rejects.
 */
package com.telvilix.adapters;

import android.content.Context;

import com.telvilix.enums.helix.SceneAction;
import com.telvilix.enums.helix.SceneMemberFilter;
import com.telvilix.listeners.OnItemClickListener;

public class ActionsEnumAdapter extends BaseSceneMemberAdapter {
	private boolean mHasScenes;
	private boolean mHasSecurity;
	private boolean mHasSound;
	private boolean mHasTstatSetback;
	private boolean mHasVideo;
	private boolean mHasVoice;
	private boolean mHasZwave;

	public ActionsEnumAdapter(final Context context, final OnItemClickListener listener, final String deviceId) {
		super(context, listener, deviceId);
	}

	@Override
	void buildList() {
		for (final SceneAction action : SceneAction.values()) {
			// These two are never offered, whatever capability flags are set.
			if (action == SceneAction.ZW_ALL_ON || action == SceneAction.ZW_ALL_OFF)
				continue;
			mMembers.add(action);
		}
	}

	@Override
	public SceneAction getItem(final int position) {
		return (SceneAction) mMembers.get(position);
	}

	@Override
	boolean isEnabled(final SceneMemberFilter filter) {
		// Maps each action's filter group to its capability flag. ALL is always shown, and any
		// filter not listed is hidden. For example, a LOCK action survives only after
		// setHasLock(true).
		switch (filter) {
			case ALL:
				return true;
			case BARRIER:
				return mHasBarrier;
			case DIMMER:
				return mHasDimmer;
			case LOCK:
				return mHasLock;
			case SCENE:
				return mHasScenes;
			case SECURITY:
				return mHasSecurity;
			case SOUND:
				return mHasSound;
			case SWITCH:
				return mHasSwitch;
			case T_STAT:
				return mHasTStat;
			case T_STAT_SETBACK:
				return mHasTstatSetback;
			case VIDEO:
				return mHasVideo;
			case VOICE:
				return mHasVoice;
			case ZWAVE_ALL:
				return mHasZwave;
			default:
				return false;
		}
	}

	public void setHasScenes(final boolean mHasScenes) {
		this.mHasScenes = mHasScenes;
	}

	public void setHasSecurity(final boolean mHasSecurity) {
		this.mHasSecurity = mHasSecurity;
	}

	public void setHasSound(final boolean mHasSound) {
		this.mHasSound = mHasSound;
	}

	public void setHasTstatSetback(final boolean mHasTstatSetback) {
		this.mHasTstatSetback = mHasTstatSetback;
	}

	public void setHasVideo(final boolean mHasVideo) {
		this.mHasVideo = mHasVideo;
	}

	public void setHasVoice(final boolean mHasVoice) {
		this.mHasVoice = mHasVoice;
	}

	public void setHasZwave(final boolean mHasZwave) {
		this.mHasZwave = mHasZwave;
	}
}
