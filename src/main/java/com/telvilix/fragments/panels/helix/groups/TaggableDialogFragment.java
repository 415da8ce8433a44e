/*
 * Shows a non-cancelable dialog whose body is a ViewPager2 of taggable item lists, with one icon
 * tab per page. The caller must call setDeviceId, setTagId and setTitle before the dialog is
 * shown, because onViewCreated passes those values to the pager adapter and the title.
 * onCreateDialog builds the AlertDialog shell with a custom title view and a Done button.
 * onCreateView inflates the pager layout, and onViewCreated wires the pager and tabs and then
 * installs the view into that dialog with setView.
 */
package com.telvilix.fragments.panels.helix.groups;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.telvilix.R;
import com.telvilix.adapters.TaggableViewPagerAdapter;

import java.util.HashMap;
import java.util.Map;

public class TaggableDialogFragment extends DialogFragment {
  private String mDeviceId;
  private String mTagId;
  /**
   * Assigned in onCreateDialog and read in onViewCreated, which relies on the dialog being built
   * before the content view.
   */
  private TextView mTitleView;
  private String mTitle;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    LayoutInflater inflater = getActivity().getLayoutInflater();
    View titleView = inflater.inflate(R.layout.dialog_custom_title, null);
    mTitleView = titleView.findViewById(R.id.title);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCustomTitle(titleView);
    builder.setCancelable(false);
    // A null listener still closes the dialog on Done, and that button is the only way to close
    // it.
    builder.setPositiveButton(R.string.keypad_done, null);
    return builder.create();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_taggable_pager, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    ViewPager2 mViewPager = view.findViewById(R.id.taggable_pager);
    // Create an adapter with the fragments we show on the ViewPager
    TaggableViewPagerAdapter adapter = new TaggableViewPagerAdapter(this, mDeviceId,
        mTagId);
    mViewPager.setAdapter(adapter);
    // Keeps every page loaded: 5 pages give a limit of 4. max(1, …) holds the value at 1 or more
    // for a single page, because ViewPager2 rejects 0.
    mViewPager.setOffscreenPageLimit(Math.max(1, adapter.getItemCount() - 1));

    TabLayout tabs = view.findViewById(R.id.item_tabs);
    tabs.setTabGravity(TabLayout.GRAVITY_FILL);
    tabs.setTabMode(TabLayout.MODE_AUTO);
    final int[] resIds = adapter.getTitles();
    // Maps each tab title resource to its icon, looked up by the title the adapter reports for
    // that position.
    final Map<Integer, Integer> drawableMap = new HashMap<>();
    drawableMap.put(R.string.cameras, R.drawable.cctv);
    drawableMap.put(R.string.zones, R.drawable.access_point);
    drawableMap.put(R.string.devices, R.drawable.remote);
    drawableMap.put(R.string.scenes, R.drawable.scenes);
    drawableMap.put(R.string.groups, R.drawable.groups);
    new TabLayoutMediator(tabs, mViewPager, (tab, position) -> {
      int titleId = resIds[position];
      tab.setText(titleId);
      tab.setIcon(drawableMap.get(titleId));
    }).attach();

    mTitleView.setText(getString(R.string.taggable_item_title, mTitle));
    ((AlertDialog) getDialog()).setView(view);
    setCancelable(false);
    // Together with the builder's setCancelable(false), this blocks both the back button and taps
    // outside.
    getDialog().setCanceledOnTouchOutside(false);
  }

  public void setDeviceId(String deviceid) {
    mDeviceId = deviceid;
  }

  void setTagId(String tagId) {
    mTagId = tagId;
  }

  public void setTitle(String title) {
    mTitle = title;
  }
}
