/*
 * Callbacks through which the application hands a screen dataset replies, connection readiness and
 * configuration changes.
 */
package com.welritor.IntellusControl.activities;

import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

/**
 * What IntellusControlApplication hands replies and connection events to (the current screen).
 */
public interface DatasetReceiver {
	void receiveDataSet(DatasetViewModel ds);

	void connectionReady();

	void configurationUpdated();
}
