/*
 * Starts one characteristic read on gatt when run. The value itself comes back later through
 * GattManager.onCharacteristicRead. This task speaks only when readCharacteristic returns false,
 * meaning the read could not be started, and then it reports onCharacteristicReadFailed with the
 * address and both UUIDs.
 */
package app.ble.central;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dranetix.blecentralmodule.interfaces.BleCentralManagerCallbacks;

public class CharacteristicReadTask implements Runnable {

    public final BluetoothGatt gatt;
    public final BluetoothGattCharacteristic characteristic;
    public final String address;
    public final BluetoothGattService service;
    public final GattManager central;

    public CharacteristicReadTask(GattManager central, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String address, BluetoothGattService service) {
        this.central = central;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.address = address;
        this.service = service;
    }

    @Override
    public void run() {

        boolean result = gatt.readCharacteristic(characteristic);

        if(!result) {
            // Read once into a local so the null check and the call use the same listener.
            BleCentralManagerCallbacks callbacks = central.callbacks;
            if (callbacks != null) {
                callbacks.onCharacteristicReadFailed(address, service.getUuid(), characteristic.getUuid());
            }
        }

    }
}
