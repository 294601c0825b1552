package com.galreza.neos.ui;

/**
 * Callback for switching the shown stream or choosing a sensor by its video address.
 */
public interface IChangeStreamCallback {
	public void onChangeStreamCallback();

	void onSensorSelected(String sensorIpAddress);
}
