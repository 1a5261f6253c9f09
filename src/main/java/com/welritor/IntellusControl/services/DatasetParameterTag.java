/*
 * A value holder set once by the constructor: the dataset's id, the tag text, and whether the tag
 * is writable and required.
 */
package com.welritor.IntellusControl.services;

/**
 * One row of the protocol database's datasetparametertags table: a tag of a dataset and its flags.
 */
public class DatasetParameterTag {
	private long idDataset;
	private String tag;
	private boolean writable, required;

	public DatasetParameterTag(long idDataset, String tag, boolean writable, boolean required) {
		this.idDataset = idDataset;
		this.tag = tag;
		this.writable = writable;
		this.required = required;
	}

	public String getTag() {
		return this.tag;
	}
}
