/*
 * Shows a security settings screen with one SecurityLayoutFragment page under a "Security" tab.
 * Each resume requests dataset 41, and successful replies load into the fragment unless an edit is
 * still uncommitted.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.SecurityLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

public class SecurityActivity extends SaveCancelActivity {

	private SecurityLayoutFragment security;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		title_string_id = R.string.activity_title_security;

		super.onCreate(savedInstanceState);

		// The reference is kept so receiveDataSet hands dataset 41 to the same instance the
		// adapter shows.
		security = new SecurityLayoutFragment();

		this.pages = new ArrayList<Fragment>();
		pages.add(security);

		titles = new ArrayList<String>();
		titles.add("Security");
		
		adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);

		setPagerAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Requested on every resume, so the page reloads after returning to this screen, subject
		// to the uncommitted-changes check.
		getApp().sendReadRequest(41, 1);
	}

	@Override	
	public void receiveDataSet(DatasetViewModel ds)
	{
		super.receiveDataSet(ds);
		// As on the program type screen, a reload is ignored while edits are uncommitted, so a
		// refresh cannot overwrite the user's pending change.
		if(ds != null && ds.success() && !hasUncommitedChanges())
		{
			switch(ds.getDatasetId())
			{
			case 41:
				security.loadDataset(ds);
				break;
			}
		}
	}

}
