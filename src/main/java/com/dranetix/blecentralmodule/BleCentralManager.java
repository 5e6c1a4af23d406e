/*
 * Wraps a shared GattManager to give apps one entry point for connecting to BLE peripherals,
 * writing and reading characteristics, and disconnecting by address. Each operation looks up the
 * BluetoothGatt that GattManager keeps in connectedGatts for the address, then finds the service
 * and characteristic by UUID, stopping when a step yields null. The postToMainThread flag, set
 * through setAllowOperationsOnUIThread, decides whether the GATT call runs at once on the caller's
 * thread or is posted as a task to GattManager's handler. Failures reach the app through the
 * callbacks object registered with setOnBluetoothCentralListener.
 */
package com.dranetix.blecentralmodule;

import app.ble.central.CharacteristicReadTask;
import app.ble.central.CharacteristicWriteRetryTask;
import app.ble.central.CharacteristicWriteTask;
import app.ble.central.GattManager;
import app.ble.central.HexUtils;
import app.ble.central.Logger;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.dranetix.blecentralmodule.interfaces.BleCentralManagerCallbacks;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleCentralManager {

    /**
     * Holds the instance created by the first getInstance call; every later call returns it.
     */
    public static BleCentralManager instance;

    public BleCentralManager(Context applicationContext) {
        gattManager = GattManager.getInstance(applicationContext);
    }

    public GattManager gattManager;

    /**
     * Creates the instance lazily from the application context, so an Activity passed here is not
     * retained; the context argument is ignored on every later call.
     */
    public static BleCentralManager getInstance(Context context) {
        if (instance == null) instance = new BleCentralManager(context.getApplicationContext());
        return instance;
    }

    public void connect(BluetoothDevice device) {
        gattManager.connect(device);
    }

    /**
     * A null or empty address is ignored silently, as is a null device; only a null gattManager
     * throws.
     */
    public void connect(String address) {
        if (gattManager != null) {
            if (address != null && !address.isEmpty()) {
                // getRemoteDevice rejects a malformed address with IllegalArgumentException, which
                // propagates to the caller.
                BluetoothDevice device = gattManager.bluetoothAdapter.getRemoteDevice(address);
                if (device != null) {
                    gattManager.connect(device);
                }
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Chooses the write type from the characteristic's properties. An address with no entry in
     * connectedGatts returns without logging anything beyond the payload.
     */
    public void sendData(String address, UUID serviceUuid, UUID charUuid, byte[] bytesToSend) {
        if (gattManager != null) {
            // Logs the payload before any lookup, so it is logged even when the write never
            // happens.
            Logger.log("BleCentralManager_comm", HexUtils.toHex(bytesToSend, true));
            if (gattManager.connectedGatts.containsKey(address)) {
                BluetoothGatt mBluetoothGatt = gattManager.connectedGatts.get(address);
                if (mBluetoothGatt != null) {
                    BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
                    if (service != null) {
                        BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(charUuid);
                        if (mCharacteristic != null) {
                            // writeCharacteristic sends the value stored on the characteristic, so
                            // setValue must come before both the direct write and the posted task.
                            mCharacteristic.setValue(bytesToSend);

                            int properties = mCharacteristic.getProperties();
                            // With PROPERTY_WRITE as 0x08 and PROPERTY_WRITE_NO_RESPONSE as 0x04,
                            // properties 0x0C take this branch and 0x0A the next, both giving an
                            // acknowledged write; only 0x04 without 0x08 selects no-response. If
                            // neither bit is set, the write type stays as it was.
                            if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                Logger.log("BLECentralManager_WriteOperation", "Write Request and Write Command = " + mCharacteristic.getUuid().toString());
                                mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                Logger.log("BLECentralManager_WriteOperation", "Write Request = " + mCharacteristic.getUuid().toString());
                                mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            } else if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                Logger.log("BLECentralManager_WriteOperation", "Write Command = " + mCharacteristic.getUuid().toString());
                                mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            // When posting, the task gets the same gatt, characteristic and
                            // payload, and this method reports no failure itself; otherwise a
                            // false return from writeCharacteristic is reported through
                            // onCharacteristicWriteFailed, if a listener is set.
                            if (gattManager.postToMainThread) {
                                gattManager.handler.post(new CharacteristicWriteTask(gattManager, mBluetoothGatt, mCharacteristic, address, service, bytesToSend));
                            } else {
                                boolean status = mBluetoothGatt.writeCharacteristic(mCharacteristic);
                                if (!status && gattManager.callbacks != null) {
                                    gattManager.callbacks.onCharacteristicWriteFailed(address, service.getUuid(), mCharacteristic.getUuid(), bytesToSend);
                                }
                            }
                        } else {
                            Logger.log("BleCentralManager_comm", "Characteristic is null");
                        }

                    } else {
                        Logger.log("BleCentralManager_comm", "Service is null");
                    }
                } else {
                    Logger.log("BleCentralManager_comm", "BluetoothGatt is null");
                }
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Same lookup chain as the other overload, but applies the caller's writeType without checking
     * it against the characteristic's properties, and posts a CharacteristicWriteRetryTask instead
     * of a CharacteristicWriteTask.
     */
    public void sendData(String address, UUID serviceUuid, UUID charUuid, byte[] bytesToSend, int writeType) {
        if (gattManager != null) {
            Logger.log("BleCentralManager_comm", HexUtils.toHex(bytesToSend, true));
            if (gattManager.connectedGatts.containsKey(address)) {
                BluetoothGatt mBluetoothGatt = gattManager.connectedGatts.get(address);
                if (mBluetoothGatt != null) {
                    BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
                    if (service != null) {
                        BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(charUuid);
                        if (mCharacteristic != null) {
                            mCharacteristic.setValue(bytesToSend);
                            mCharacteristic.setWriteType(writeType);
                            if (gattManager.postToMainThread) {
                                gattManager.handler.post(new CharacteristicWriteRetryTask(gattManager, mBluetoothGatt, mCharacteristic, address, service, bytesToSend));
                            } else {
                                boolean status = mBluetoothGatt.writeCharacteristic(mCharacteristic);
                                if (!status && gattManager.callbacks != null) {
                                    gattManager.callbacks.onCharacteristicWriteFailed(address, service.getUuid(), mCharacteristic.getUuid(), bytesToSend);
                                }
                            }
                        } else {
                            Logger.log("BleCentralManager_comm", "Characteristic is null");
                        }

                    } else {
                        Logger.log("BleCentralManager_comm", "Service is null");
                    }
                } else {
                    Logger.log("BleCentralManager_comm", "BluetoothGatt is null");
                }
            }
        } else {
            throw new NullPointerException();
        }
    }

    /**
     * Takes UUIDs as strings; UUID.fromString throws IllegalArgumentException on malformed input.
     * Unlike sendData, a missing gatt, service or characteristic returns without logging, and
     * gattManager is not null-checked.
     */
    public void readData(String address, String serviceUuid, String charUuid) {
        if (gattManager.connectedGatts.containsKey(address)) {
            BluetoothGatt mBluetoothGatt = gattManager.connectedGatts.get(address);
            if (mBluetoothGatt != null) {
                BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUuid));
                if (service != null) {
                    BluetoothGattCharacteristic mCharacteristic = service.getCharacteristic(UUID.fromString(charUuid));
                    if (mCharacteristic != null) {
                        if (gattManager.postToMainThread) {
                            gattManager.handler.post(new CharacteristicReadTask(gattManager, mBluetoothGatt, mCharacteristic, address, service));
                        } else {
                            // readCharacteristic only starts an asynchronous read; a false return
                            // means it could not start, and that is reported as
                            // onCharacteristicReadFailed.
                            boolean status = mBluetoothGatt.readCharacteristic(mCharacteristic);
                            if (!status && gattManager.callbacks != null) {
                                gattManager.callbacks.onCharacteristicReadFailed(address, service.getUuid(), mCharacteristic.getUuid());
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Only requests disconnection on the stored gatt; this method leaves its entry in
     * connectedGatts.
     */
    public void disconnect(String address) {
        if (gattManager.connectedGatts.containsKey(address)) {
            BluetoothGatt mBluetoothGatt = gattManager.connectedGatts.get(address);
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
            } else {
                Logger.log("BLECentralManager_Disconnect", "BluetoothGatt is null");
            }
        } else {
            Logger.log("BLECentralManager_Disconnect", "No device found for this address");
        }
    }

    /**
     * Asks the system BluetoothManager rather than connectedGatts, so the answer can differ from
     * what sendData finds. Addresses compare case-insensitively, and a null address never matches,
     * giving false.
     */
    public boolean isDeviceConnected(String address) {
        List<BluetoothDevice> devices = gattManager.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        for (BluetoothDevice device : devices) {
            if (device.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }

    public List<BluetoothDevice> getConnectedDevicesList() {
        return gattManager.bluetoothManager.getConnectedDevices(BluetoothProfile.GATT_SERVER);
    }

    /**
     * Returns the last key in connectedGatts's key-set iteration order, or null when no gatt is
     * stored; which address that is depends on the map's ordering.
     */
    public String getLatestConnectedDeviceAddress() {
        Set<String> ids = gattManager.connectedGatts.keySet();
        if (ids.size() == 0) return null;
        else {
            String[] idArray = ids.toArray(new String[ids.size()]);
            return idArray[idArray.length - 1];
        }
    }

    /**
     * true makes sendData and readData post their GATT calls to gattManager.handler; false runs
     * them directly on the caller's thread.
     */
    public void setAllowOperationsOnUIThread(boolean allow) {
        gattManager.postToMainThread = allow;
    }

    /**
     * Replaces any earlier listener; passing null stops the failure callbacks in this class from
     * firing, since each checks callbacks for null first.
     */
    public void setOnBluetoothCentralListener(BleCentralManagerCallbacks bluetoothManagerListener) {
        gattManager.callbacks = null;
        gattManager.callbacks = bluetoothManagerListener;
        Logger.log("BLECentralManager_Callback", bluetoothManagerListener);
    }

}
