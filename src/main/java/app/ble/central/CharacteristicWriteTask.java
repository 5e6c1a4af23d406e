package app.ble.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

/**
 * Starts one characteristic write with value, set on the characteristic when the task runs, so a
 * later sendData to the same characteristic cannot change what this write sends.
 */
public class CharacteristicWriteTask implements Runnable {

    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final String address;
    public final BluetoothGattService service;
    public final byte[] value;
    public final GattManager central;

    public CharacteristicWriteTask(GattManager central, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String address, BluetoothGattService service, byte[] value) {
        this.central = central;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.address = address;
        this.service = service;
        this.value = value;
    }

    @Override
    public void run() {

        characteristic.setValue(value);
        boolean result = gatt.writeCharacteristic(characteristic);

        // False means the write was not started. The failure is reported on the current thread.
        if(!result) {
            if (central.callbacks != null) {
                central.callbacks.onCharacteristicWriteFailed(address, service.getUuid(), characteristic.getUuid(), value);
            }
        }

    }
}
