package com.dranetix.blecentralmodule.interfaces;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

/**
 * Listener for BleCentralManager events. The three connection methods are abstract and must be
 * implemented. All other methods do nothing by default, so subclasses override only what they
 * need.
 */
public abstract class BleCentralManagerCallbacks {
    /**
     * Called when the device is connected and ready to communicate.
     */
    public abstract void onDeviceConnectedAndReadyToCommunicate(String deviceAddress, Map<String, ArrayList<String>> map);

    /**
     * Called when the device has been disconnected.
     */
    public abstract void onDeviceDisconnected(String deviceAddress);

    /**
     * Abstract like the other connection callbacks, so every listener has to handle it.
     */
    public abstract void onDeviceConnectionFailed(String deviceAddress);

    /**
     * Called when a Bluetooth Device has sent a notification or indication that the value of a characteristic has changed.
     */
    public void onCharacteristicUpdate(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, byte[] data) {
    }

    /**
     * Called when the device has confirmed that a packet was received.
     */
    public void onCharacteristicWrite(String deviceAddress, UUID serviceUuid, UUID characteristicUuid, byte[] dataSent) {
    }

    /**
     * Called when the current Android Device failed to write data to the device.
     */
    public void onCharacteristicWriteFailed(String deviceAddress, UUID serviceUuid, UUID charUuid, byte[] data) {
    }

    /**
     * Called when there was error while reading data from the device.
     */
    public void onCharacteristicReadFailed(String deviceAddress, UUID serviceUuid, UUID characteristic) {
    }

    /**
     * Called when the device has confirmed that a packet was received.
     */
    public void onDescriptorWrite(String deviceAddress, UUID serviceUuid, UUID charUuid, UUID descUuid, byte[] dataSent) {
    }

    /**
     * Called when the current Android Device failed to write data to the device.
     */
    public void onDescriptorWriteFailed(String deviceAddress, UUID serviceUuid, UUID charUuid, UUID descUuid, byte[] data) {
    }

    /**
     * Called when a Bluetooth Device has sent a notification or indication that the value of a descriptor has changed.
     */
    public void onDescriptorUpdate(String deviceAddress, UUID serviceUuid, UUID charUuid, UUID descUuid, byte[] data) {
    }

    /**
     * Called when there was error while reading data from the device.
     */
    public void onDescriptorReadFailed(String deviceAddress, UUID serviceUuid, UUID charUuid, UUID descUuid) {
    }
}
