/*
 * Hosts two child screens for one user, system access and contact info, in a view switcher driven
 * by a bottom navigation bar. The user id is set with setUserId before the view is created. It is
 * saved and restored across re-creation and handed to each child fragment when that child is first
 * added.
 */
package com.telvilix.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telvilix.R;

public class ManageUserFragment extends SocketAwareFragment
		implements BottomNavigationView.OnNavigationItemSelectedListener,
		           BottomNavigationView.OnNavigationItemReselectedListener
{
	private InputMethodManager mIMM;
	private ViewSwitcher mSwitcher;
	private String mUserId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A saved id replaces any id set through setUserId; the instance is also retained across
		// configuration changes.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("userId")) {
				mUserId = savedInstanceState.getString("userId");
			}
		}
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_manage_user, container, false);
	}

	@Override
	public void onNavigationItemReselected(@NonNull MenuItem item)
	{
	}

	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item)
	{
		if (item.getItemId() == R.id.contact_info) {
			// The switcher flips to its other child rather than selecting one by id, which is why
			// reselection is ignored; any item other than contact info shows the previous child.
			mSwitcher.showNext();
			final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
			actionBar.setSubtitle(R.string.contact_info);
			// The keyboard is hidden so it does not stay open over the screen that was switched
			// away from.
			mIMM.hideSoftInputFromWindow(mSwitcher.getWindowToken(), 0);
		}
		else {
			mSwitcher.showPrevious();
			((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(R.string.nav_system_access);
			mIMM.hideSoftInputFromWindow(mSwitcher.getWindowToken(), 0);
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		outState.putString("userId", mUserId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSocketConnected()
	{
	}

	@Override
	public void onSocketDisconnected()
	{
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		mSwitcher = view.findViewById(R.id.switcher);
		final FragmentManager fm = getChildFragmentManager();
		// Children are added only when absent, so re-creating the view keeps the existing ones and
		// their state instead of stacking duplicates.
		if (fm.findFragmentById(R.id.system_access) == null) {
			final SystemAccessListFragment fragment = new SystemAccessListFragment();
			fragment.setUserId(mUserId);
			fm.beginTransaction().replace(R.id.system_access, fragment).commitAllowingStateLoss();
		}
		if (fm.findFragmentById(R.id.user_info) == null) {
			final UserInfoFragment fragment = new UserInfoFragment();
			fragment.mUserId = mUserId;
			fm.beginTransaction().replace(R.id.user_info, fragment).commitAllowingStateLoss();
		}
		final BottomNavigationView bottomNav = view.findViewById(R.id.bottom_navigation);
		bottomNav.inflateMenu(R.menu.user_detail_bottom_menu);
		// The selection is set before the listeners are attached, so it does not flip the
		// switcher.
		bottomNav.setSelectedItemId(R.id.system_access);
		bottomNav.setOnNavigationItemSelectedListener(this);
		bottomNav.setOnNavigationItemReselectedListener(this);
		mIMM = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void setUserId(String userId)
	{
		mUserId = userId;
	}

}
