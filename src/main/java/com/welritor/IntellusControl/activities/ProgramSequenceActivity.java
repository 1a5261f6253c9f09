/*
 * Builds a one-page save/cancel screen around ProgramSequenceLayoutFragment and sends the three
 * reads that fill it. Successful replies with ids 14, 31, 34 and 35 go to the page after the base
 * class has handled them.
 */
package com.welritor.IntellusControl.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welritor.IntellusControl.R;
import com.welritor.IntellusControl.adapters.SaveCancelPagerAdapter;
import com.welritor.IntellusControl.fragments.layouts.ProgramSequenceLayoutFragment;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import java.util.ArrayList;

/**
 * Single-page save/cancel screen for the sequence of programs; it reads the mode, the program
 * names and the stored sequence, and passes them and the write replies on to its page.
 */
public class ProgramSequenceActivity extends SaveCancelActivity {

	private ProgramSequenceLayoutFragment frag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which applies the title from it.
		title_string_id = R.string.activity_title_sequence;

		super.onCreate(savedInstanceState);

		// Created in onCreate, before this screen becomes the receiver in onResume, so frag is set
		// before any reply can reach it.
		frag = new ProgramSequenceLayoutFragment();

		this.pages = new ArrayList<Fragment>();
		pages.add(frag);

		titles = new ArrayList<String>();
		titles.add("Sequence");

		adapter = new SaveCancelPagerAdapter(getSupportFragmentManager(), pages, titles);

		setPagerAdapter(adapter);

		// The program names are read before the sequence, because the page maps each step's
		// program to a list position only when the sequence arrives.
		getApp().sendReadRequest(14, 1);
		getApp().sendReadRequest(31, 4);
		getApp().sendReadRequest(34, 14);
	}

	@Override
	public void receiveDataSet(DatasetViewModel ds)
	{
		// The base class runs first, so the connection indicator, alarms and datalog requests are
		// handled for these replies too. Failed replies have already shown their toast.
		super.receiveDataSet(ds);
		if(ds != null && ds.success())
		{
			switch(ds.getDatasetId())
			{
			// 14 mode, 31 program names, 34 sequence, 35 replies to the sequence writer
			case 14:
			case 31:
			case 34:
			case 35:
				frag.loadDataset(ds);
				break;

			default:
				break;
			}
		}
	}

}
