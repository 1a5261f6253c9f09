/*
 * Shows a single-tab settings screen for dataset 70. It places one ProgramTypeLayoutFragment under
 * a "Program Type" tab, requests dataset 70 on every resume, and passes successful replies to that
 * fragment.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.ProgramTypeLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

public class ProgramTypeActivity extends SaveCancelActivity {

	private ProgramTypeLayoutFragment frag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		title_string_id = R.string.activity_title_prog_type;

		super.onCreate(savedInstanceState);

		// The reference is kept so receiveDataSet reaches the same instance the adapter shows.
		frag = new ProgramTypeLayoutFragment();

		this.pages = new ArrayList<Fragment>();
		pages.add(frag);

		titles = new ArrayList<String>();
		titles.add("Program Type");
		
		adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);

		setPagerAdapter(adapter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		getApp().sendReadRequest(70,1);
	}

	@Override
	public void receiveDataSet(DatasetViewModel ds)
	{
		super.receiveDataSet(ds);
		// Replies are dropped while an edit is uncommitted, so the read made in onResume cannot
		// overwrite a pending change. Once a save or cancel clears the flag, the next reply loads.
		if(ds != null && ds.success() && !hasUncommitedChanges())
		{
			switch(ds.getDatasetId())
			{
			case 70:
				frag.loadDataset(ds);
				break;
				
			default:
				break;
			}
		}

	}

}
