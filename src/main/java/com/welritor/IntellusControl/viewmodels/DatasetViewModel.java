/*
 * Wraps the Bundle returned for one dataset read: the constructor copies every
 * DatasetParameter-valued entry into a map keyed by its bundle key and reads the success, error
 * and dumpLog status flags from the same bundle. Callers then look parameters up by tag, filter
 * out the two not-found placeholder values through hasValidTag, merge further reads into one model
 * with add, and compare against an earlier model with getChangedTags.
 */
package com.welritor.IntellusControl.viewmodels;

import android.os.Bundle;

import com.welritor.IntellusControl.services.DatasetParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class DatasetViewModel implements Iterable<DatasetParameter>
{
	private int idDataset;
	
	/**
	 * Holds only the bundle entries whose value is a DatasetParameter, so status entries such as
	 * "success" never appear as tags.
	 */
	private HashMap<String, DatasetParameter> tagMap;
	private boolean success;
	private int errorCode;
	private String errorMessage;
	private boolean dumpLog;
	
	public DatasetViewModel(int idDataset, Bundle bundle)
	{
		this.idDataset = idDataset;
		this.tagMap = new HashMap<String, DatasetParameter>();
		
		// Every key is inspected and non-parameter values are skipped; a key holding null fails
		// the instanceof test as well.
		for (String key : bundle.keySet())
		{
			Object currentItem = bundle.get(key);
			if (currentItem != null && currentItem instanceof DatasetParameter)
			{
				tagMap.put(key, (DatasetParameter) currentItem);
			}
		}
		
		// Missing keys fall back to Bundle defaults: false for success, 0 for errorCode, null for
		// errorMessage.
		success = bundle.getBoolean("success");
		errorCode = bundle.getInt("errorCode");
		errorMessage = bundle.getString("errorMessage");
		dumpLog = bundle.getBoolean("dumpLog", false);
	}
	
	public int getDatasetId()
	{
		return idDataset;
	}
	
	public void setDatasetId(int idDataset)
	{
		this.idDataset = idDataset;
	}
	
	public int errorCode()
	{
		return errorCode;
	}
	
	public boolean success()
	{
		return success;
	}
	
	public String errorMessage()
	{
		return errorMessage;
	}
	
	public boolean dumpLog()
	{
		return dumpLog;
	}
	
	public boolean hasTag(String key)
	{
		if (key == null)
		{
			return false;
		}
		
		return tagMap.containsKey(key);
	}
	
	/**
	 * A tag counts as valid unless its trimmed value equals one of the two not-found strings
	 * below. The lookup assumes the key is present, so callers go through hasValidTag, which
	 * checks hasTag first.
	 */
	public boolean tagValid(String key)
	{
		if (key == null)
		{
			return false;
		}
		
		String tag = tagMap.get(key).getValue().trim();
		if (tag == null)
		{
			return false;
		}
		
		return !tag.equals("Data not found") && !tag.equals("*****  Tag Not Found");
	}
	
	public boolean hasValidTag(String key)
	{
		return hasTag(key) && tagValid(key);
	}
	
	/**
	 * Both getTags and getParameters hand back the HashMap's own views, so tags merged in later
	 * through add show up in them; iteration order is unspecified.
	 */
	public Set<String> getTags()
	{
		return tagMap.keySet();
	}
	
	public DatasetParameter getParameter(String key)
	{
		if (hasTag(key))
		{
			return tagMap.get(key);
		}
		
		return null;
	}
	
	public Collection<DatasetParameter> getParameters()
	{
		return tagMap.values();
	}
	
	@Override
	public Iterator<DatasetParameter> iterator()
	{
		return getParameters().iterator();
	}

	/**
	 * Status is copied only from a failed model, so one failure marks the merged result as failed
	 * and keeps the most recent failure's code and message. Tags from other overwrite tags with
	 * the same key.
	 */
	public void add(DatasetViewModel other)
	{
		if (!other.success())
		{
			this.success = other.success;
			this.dumpLog = other.dumpLog;
			this.errorCode = other.errorCode;
			this.errorMessage = other.errorMessage;
		}
		tagMap.putAll(other.tagMap);
	}

	/**
	 * Returns an empty list when previousViewModel is null. Otherwise each tag in tagsToCheck that
	 * is valid here and whose value differs by String.equals from the previous model's value
	 * yields one ChangedInput.
	 */
	public List<ChangedInput> getChangedTags(DatasetViewModel previousViewModel, List<String> tagsToCheck)
	{
		List<ChangedInput> changedInputs = new ArrayList<ChangedInput>();
		int count = tagsToCheck.size();
		
		String csToCheck = "";
		if (previousViewModel != null)
		{
			for (int i = 0; i < count; ++i)
			{
				csToCheck = tagsToCheck.get(i);
				
				if (hasValidTag(csToCheck) && !getParameter(csToCheck).getValue().equals(previousViewModel.getParameter(csToCheck).getValue()))
				{
					String tag;
					// Maps tag names to display names: CM_SP_n_Manual becomes SPn, the two
					// CLC_Enable_Rh tags keep their names, and any other tag gets an empty name.
					if (csToCheck.equals("CM_SP_1_Manual"))
					{
						tag = "SP1";
					}
					else if (csToCheck.equals("CM_SP_2_Manual"))
					{
						tag = "SP2";
					}
					else if (csToCheck.equals("CM_SP_3_Manual"))
					{
						tag = "SP3";
					}
					else if (csToCheck.equals("CM_SP_4_Manual"))
					{
						tag = "SP4";
					}
					else if (csToCheck.equals("CM_SP_5_Manual"))
					{
						tag = "SP5";
					}
					else if (csToCheck.equals("CM_SP_6_Manual"))
					{
						tag = "SP6";
					}
					else if (csToCheck.equals("CM_SP_7_Manual"))
					{
						tag = "SP7";
					}
					else if (csToCheck.equals("CLC_Enable_Rh_1"))
					{
						tag = "CLC_Enable_Rh_1";
					}
					else if (csToCheck.equals("CLC_Enable_Rh_2"))
					{
						tag = "CLC_Enable_Rh_2";
					}
					else
					{
						tag = "";
					}
					
					ChangedInput conWie = new ChangedInput(tag);
					// The recorded value is read from previousViewModel; for example,
					// CM_SP_3_Manual at "25.0" now and "24.5" before gives ChangedInput("SP3")
					// with newValue "24.5".
					conWie.newValue = previousViewModel.getParameter(csToCheck).getValue();
					
					changedInputs.add(conWie);
				}
			}
		}
		
		return changedInputs;
	}
}
