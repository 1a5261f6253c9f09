/*
 * Acts as the base for tabbed edit screens whose pages sit in a ToggleViewPager. When a page
 * starts changing a value, a save/cancel bar replaces the tab strip. A commit or cancel hides the
 * bar, restores the tabs and passes the result to the visible page if that page implements
 * OnCommitListener. hasUncommitedChanges lets subclasses ignore incoming device data while an edit
 * is pending.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.BaseValueChangeFragment;
import com.welritor.IntellusControl.fragments.SaveCancelFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;
import com.welritor.IntellusControl.views.ToggleViewPager;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public class SaveCancelActivity extends BaseActivity implements BaseValueChangeFragment.OnValueChangedListener,
		SaveCancelFragment.OnCommitListener {

	/**
	 * inValueChangePrevious remembers a single outer level. Begin saves the current flag and end
	 * restores it, so a change nested inside another is tracked.
	 */
	private boolean inValueChange, inValueChangePrevious, hasUncommitedChanges;
	
	protected TabPageIndicator tabs;
	/**
	 * Applied to the tab strip in onCreate and again on every commit.
	 */
	private int tabVisibility = TabPageIndicator.VISIBLE;

	protected List<Fragment> pages;
	protected List<String> titles;
	protected SaveCancelPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		layout_id = R.layout.activity_save_cancel;
		drawer_layout_id = R.id.save_cancel_drawer_layout;
		nav_menu_id = R.id.save_cancel_nav_drawer_list;

		super.onCreate(savedInstanceState);

		tabs = (TabPageIndicator)findViewById(R.id.save_cancel_pager_title_strip);
		tabs.setVisibility(tabVisibility);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	// BaseValueChangeFragment.OnValueChangedListener methods
	@Override
	public void onBeginValueChanged() {

		// Save and cancel stay disabled while the value is being changed, and onEndValueChanged
		// re-enables them. The tabs stay hidden until onCommit.
		View saveCancelBar = findViewById(R.id.save_cancel_action_bar);
		saveCancelBar.setVisibility(View.VISIBLE);
		Button saveButton = (Button)saveCancelBar.findViewById(R.id.save_button);
		saveButton.setEnabled(false);
		Button cancelButton = (Button)saveCancelBar.findViewById(R.id.cancel_button);
		cancelButton.setEnabled(false);
		TabPageIndicator tabs = (TabPageIndicator)findViewById(R.id.save_cancel_pager_title_strip);
		tabs.setVisibility(View.GONE);

		// For example, an outer begin leaves previous false and inValue true. An inner begin sets
		// previous true. The inner end restores inValue to true and clears previous, and the outer
		// end then sets inValue false.
		inValueChangePrevious = inValueChange;
		inValueChange = true;

		// The flag stays true after the change ends; only onCommit clears it.
		hasUncommitedChanges = true;
	}

	@Override
	public void onEndValueChanged() {
		inValueChange = inValueChangePrevious;
		inValueChangePrevious = false;
		View saveCancelBar = findViewById(R.id.save_cancel_action_bar);
		Button saveButton = (Button)saveCancelBar.findViewById(R.id.save_button);
		saveButton.setEnabled(true);
		Button cancelButton = (Button)saveCancelBar.findViewById(R.id.cancel_button);
		cancelButton.setEnabled(true);
	}

	@Override
	public void onCancelValueChanged() {
		// Cancelling a top-level change commits CANCEL, which hides the bar. A nested cancel only
		// ends the inner change.
		if (!inValueChangePrevious) {
			// Let page know that user canceled changes,
			// but only if this change wasn't nested inside another.
			onCommit(SaveCancelFragment.CommitValue.CANCEL);
		}
		onEndValueChanged();
	}

	// OnCommitListener implementation
	@Override
  	public void onCommit(SaveCancelFragment.CommitValue value) {
		
		View saveCancelBar = findViewById(R.id.save_cancel_action_bar);
		saveCancelBar.setVisibility(View.GONE);
		TabPageIndicator tabs = (TabPageIndicator)findViewById(R.id.save_cancel_pager_title_strip);
		tabs.setVisibility(tabVisibility);
		ToggleViewPager pager = (ToggleViewPager)findViewById(R.id.save_cancel_view_pager);
		// The result goes to the page shown right now, fetched from the adapter by its position.
		int currentPage = pager.getCurrentItem();
		Fragment currentPageFrag = adapter.getItem(currentPage);
		
		hasUncommitedChanges = false;

		if(currentPageFrag instanceof SaveCancelFragment.OnCommitListener)
		{
			((SaveCancelFragment.OnCommitListener)currentPageFrag).onCommit(value);
		}
	}

	/**
	 * Subclasses check this to skip device reloads that would overwrite the values being edited.
	 */
	public boolean hasUncommitedChanges() {
		return hasUncommitedChanges;
	}

	protected void setPagerAdapter(FragmentPagerAdapter a) {
		ViewPager pager = (ViewPager)findViewById(R.id.save_cancel_view_pager);
		pager.setAdapter(a);

		TabPageIndicator tabs = (TabPageIndicator)findViewById(R.id.save_cancel_pager_title_strip);
		tabs.setViewPager(pager);

	}

	@Override
	public void receiveDataSet(DatasetViewModel ds)
	{
		super.receiveDataSet(ds);
	}

	/**
	 * Only stores the value; it takes effect at the next setVisibility call in onCreate or
	 * onCommit.
	 */
	protected void setTabIndicatorVisibility(int vis) {
		tabVisibility = vis;
	}

}
