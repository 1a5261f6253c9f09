/*
 * Pairs a dataset id and command id with URL text and command text, with no setters, so values
 * stay as constructed; toString joins the two texts with a slash, so "a" and "b" give "a/b".
 */
package com.welritor.IntellusControl.services;

public class DatasetCommand {
	private long datasetId, commandId;
	private String urlText, commandText;

	public DatasetCommand(long datasetId, long commandId, String urlText,
			String commandText) {
		this.datasetId = datasetId;
		this.commandId = commandId;
		this.urlText = urlText;
		this.commandText = commandText;
	}
	
	public long getDatasetId() {
		return this.datasetId;
	}
	
	public long getCommandId() {
		return this.commandId;
	}
	
	public String getUrlText() {
		return this.urlText;
	}
	
	public String getCommandText() {
		return this.commandText;
	}
	
	@Override
	public String toString() {
		return urlText + "/" + commandText;
	}
}
