/*
 * Starts one characteristic write of value on gatt when run and reports through central's
 * callbacks only when the write cannot be started. The outcome of a write that did start arrives
 * later in GattManager.onCharacteristicWrite.
 */
package app.ble.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dranetix.blecentralmodule.interfaces.BleCentralManagerCallbacks;

/**
 * Follows the same steps as CharacteristicWriteTask: it sets value on the characteristic, writes it
 * and reports value only if the write cannot be started.
 */
public class CharacteristicWriteRetryTask implements Runnable {

    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final String address;
    public final BluetoothGattService service;
    public final byte[] value;
    public final GattManager central;

    public CharacteristicWriteRetryTask(GattManager central, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String address, BluetoothGattService service, byte[] value) {
        this.central = central;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.address = address;
        this.service = service;
        this.value = value;
    }

    @Override
    public void run() {

        // The value is placed on the shared characteristic object just before writing, since
        // writeCharacteristic sends whatever value the characteristic holds at that moment.
        characteristic.setValue(value);
        boolean result = gatt.writeCharacteristic(characteristic);

        if(!result) {
            BleCentralManagerCallbacks callbacks = central.callbacks;
            if (callbacks != null) {
                // Passes the value this task was built with, so the listener sees exactly the
                // bytes that did not go out.
                callbacks.onCharacteristicWriteFailed(address, service.getUuid(), characteristic.getUuid(), value);
            }
        }

    }
}
