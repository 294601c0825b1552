/*
 * Three callbacks that each receive only the affected sensor's UID string.
 */
package com.galreza.neos.objects;

public interface IOnSensorMetaDataChanged {
    void onSensorAdded(String sensorUID);
    void onSensorUpdated(String sensorUID);
    void onSensorStaled(String sensorUID);
}
