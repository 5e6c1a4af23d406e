/*
 * Acts as the GATT callback for the connections it opens and takes each one through connect,
 * service discovery, notification setup and a ready report to one BleCentralManagerCallbacks
 * listener. connect opens a link and arms a timeout for that address. onConnectionStateChange
 * clears the timeout, stores the gatt and starts discovery, or on disconnect closes and forgets
 * the device and then either retries through connectByAddress or reports the disconnect.
 * onServicesDiscovered records the service and characteristic UUIDs and queues the notifiable
 * characteristics. enableNotification, onDescriptorWrite and enableNextNotification then enable
 * those one at a time before the device is reported ready. When postToMainThread is set, listener
 * calls are posted to the main-looper handler and check callbacks again when they run.
 */
package app.ble.central;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.dranetix.blecentralmodule.interfaces.BleCentralManagerCallbacks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GattManager extends BluetoothGattCallback {

    /**
     * Shared slot filled lazily by getInstance. The constructor is public, so other instances can
     * also exist.
     */
    public static GattManager instance = null;
    public BluetoothManager bluetoothManager;
    public BleCentralManagerCallbacks callbacks;
    public Context context;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * The open gatt for each device address, added once the link reports connected and removed
     * after close on disconnect.
     */
    public Map<String, BluetoothGatt> connectedGatts;
    /**
     * Characteristics still waiting for their notification descriptor write, per address. They are
     * drained one at a time from onDescriptorWrite.
     */
    public Map<String, ArrayDeque<BluetoothGattCharacteristic>> pendingNotifyQueues;
    /**
     * UUID of the characteristic whose descriptor write was last issued, per address.
     * onDescriptorWrite matches against it.
     */
    public Map<String, String> notifyingCharacteristicUuids;

    /**
     * UUID of the descriptor that enableNotification fetches from each characteristic and writes
     * ENABLE_NOTIFICATION_VALUE into. Characteristics without it are skipped.
     */
    public UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * For each address, a map from service UUID string to the UUID strings of its characteristics,
     * in discovery order. The ready callback hands this map to the listener.
     */
    public Map<String, Map<String, ArrayList<String>>> discoveredServices;
    /**
     * When true, each listener call is posted to handler instead of being made on the thread that
     * delivered the GATT callback.
     */
    public boolean postToMainThread = false;

    /**
     * Connection attempts left, held in one counter for all addresses. connectByAddress decrements
     * it for each attempt, and both a connected state and a final failure set it back to 3.
     */
    public int retryCount = 3;
    /**
     * Bound to the main looper. It carries the connection timeouts and, when postToMainThread is
     * set, the listener calls.
     */
    public Handler handler;
    /**
     * The pending connection timeout per address, so each connection removes its own.
     */
    public Map<String, ConnectionTimeoutTask> timeoutTasks;

    /**
     * The context is used only on the first call. Later calls return the stored instance whatever
     * context they pass.
     */
    public static GattManager getInstance(Context context) {
        if(instance == null) {
            Logger.log("BluetoothCentralManager","Instance is null");
            instance = new GattManager(context);
        }
        return instance;
    }

    /**
     * Keeps only the application context, so the manager does not hold an activity. All the maps
     * are LinkedHashMap and keep insertion order.
     */
    public GattManager(Context context) {
        connectedGatts = new LinkedHashMap<>();
        handler = new Handler(Looper.getMainLooper());
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.context = context.getApplicationContext();
        discoveredServices = new LinkedHashMap<>();
        pendingNotifyQueues = new LinkedHashMap<>();
        notifyingCharacteristicUuids = new LinkedHashMap<>();
        timeoutTasks = new LinkedHashMap<>();

    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        if(newState == BluetoothProfile.STATE_CONNECTED) {
            // Removes this address's pending timeout so it cannot tear down the link that just
            // came up.
            handler.removeCallbacks(timeoutTasks.get(gatt.getDevice().getAddress()));
            // A successful connection restores the full retry budget for the next run of failures.
            retryCount = 3;
            String address = gatt.getDevice().getAddress();
            connectedGatts.put(address, gatt);
            Logger.log("BLECentralManager_ConnectionState", "Device Connected = "+address);

            // Only discovery starts here. The ready report waits for onServicesDiscovered and then
            // for the notification chain.
            gatt.discoverServices();
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The timeout is cancelled on disconnect too; otherwise it would fire later and start
            // another attempt.
            handler.removeCallbacks(timeoutTasks.get(gatt.getDevice().getAddress()));
            String address = gatt.getDevice().getAddress();

            // The stored gatt, or this one when none was stored, is closed and both maps are
            // cleared for this address before any retry, so a retry starts from a new connectGatt.
            BluetoothGatt cachedGatt = connectedGatts.get(address);
            if(cachedGatt != null) {
                cachedGatt.close();
            } else {
                gatt.close();
            }
            connectedGatts.remove(address);
            discoveredServices.remove(address);

            // A disconnect with status 133 is treated as a failed connect and retried through
            // connectByAddress, which stops after retryCount attempts and then reports
            // onDeviceConnectionFailed. Any other status is reported as an ordinary disconnect.
            if(status == 133) {
                Logger.log("BLECentralManager_ConnectionState", "Connection Failed...Retrying Connection = "+address);
                connectByAddress(address);
            } else {
                Logger.log("BLECentralManager_ConnectionState", "Device Disconnected = "+address);
                if(callbacks != null) {

                    if (postToMainThread) {
                        // address is effectively final, so the posted runnable can capture it.
                        // callbacks is read again when the runnable runs because the listener may
                        // be cleared before then.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(callbacks != null) {
                                    callbacks.onDeviceDisconnected(address);
                                }
                            }
                        });
                    } else {
                        callbacks.onDeviceDisconnected(address);
                    }
                }
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        Logger.log("BLECentralManager_Services", "Services Discovered... Extracting Services and Characteristics");

        // Built fresh for each discovery, so a repeated discovery replaces the earlier queue
        // instead of adding to it.
        ArrayDeque<BluetoothGattCharacteristic> pendingNotifyQueue = new ArrayDeque<>();

        if(gatt != null) {
            List<BluetoothGattService> services = gatt.getServices();
            Map<String, ArrayList<String>> serviceCharacteristics = new LinkedHashMap<>();

            for(BluetoothGattService bluetoothGattService : services) {
                Logger.log("BLECentralManager_Service", "Service UUID = "+bluetoothGattService.getUuid().toString());
                ArrayList<String> characteristics = new ArrayList<>();
                for(BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
                    Logger.log("BLECentralManager_Characteristic", "Characteristic UUID = "+bluetoothGattCharacteristic.getUuid().toString());
                    characteristics.add(bluetoothGattCharacteristic.getUuid().toString());

                    Logger.log("axasxasxasx","here!!!!");
                    // Check for supported properties of characteristic
                    final int properties = bluetoothGattCharacteristic.getProperties();
                    // Only PROPERTY_NOTIFY is queued. A characteristic that offers only
                    // indications is not enabled here.
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        Logger.log("BLECentralManager_Characteristic", "Supports Notification = "+bluetoothGattCharacteristic.getUuid().toString());
                        pendingNotifyQueue.add(bluetoothGattCharacteristic);
                    }
                    // The write-property checks only log which write types are offered and change
                    // no state.
                    if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && (properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        Logger.log("BLECentralManager_CharacteristicProperties", "Write Request and Write Command = "+bluetoothGattCharacteristic.getUuid().toString());
                    } else if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                        Logger.log("BLECentralManager_CharacteristicProperties", "Write Request = "+bluetoothGattCharacteristic.getUuid().toString());
                    } else if((properties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                        Logger.log("BLECentralManager_CharacteristicProperties", "Write Command = "+bluetoothGattCharacteristic.getUuid().toString());
                    }
                }

                serviceCharacteristics.put(bluetoothGattService.getUuid().toString(), characteristics);
            }
            // Stored before the chain starts so that every ready report, whichever path sends it,
            // can read this map by address.
            discoveredServices.put(gatt.getDevice().getAddress(), serviceCharacteristics);
            pendingNotifyQueues.put(gatt.getDevice().getAddress(), pendingNotifyQueue);

            // The first characteristic is popped here, and onDescriptorWrite or
            // enableNextNotification drain the rest. Example: notifiable characteristics A, B and
            // C give the queue [A,B,C]. A is enabled now, leaving [B,C]. B and C then follow, one
            // per finished descriptor write, and the ready report goes out after C.
            if(pendingNotifyQueue.size() > 0) {
                BluetoothGattCharacteristic characteristic = pendingNotifyQueue.pop();
                Logger.log("BLECentralManager_Service", "Registering Notification for supported characteristics");
                enableNotification(gatt, characteristic, true);
            } else {
                // With no notifiable characteristic there is nothing to wait for, so the device is
                // reported ready at once.
                if(callbacks != null) {
                    String address = gatt.getDevice().getAddress();

                    if (postToMainThread) {
                        handler.post(new ConnectedNotifier(this, address));
                    } else {
                        callbacks.onDeviceConnectedAndReadyToCommunicate(address, discoveredServices.get(address));
                    }
                }
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // Failed reads are dropped here with no callback. A read that could not even start is
        // reported by CharacteristicReadTask instead.
        if((status == BluetoothGatt.GATT_SUCCESS) && (callbacks != null)) {
            final BluetoothDevice device = gatt.getDevice();
            final BluetoothGattService service = characteristic.getService();
            byte[] value = characteristic.getValue();
            // A null value is passed on as an empty array so the listener never receives null on
            // this path.
            if(value == null) {
                value = new byte[0];
            }

            if(postToMainThread){
                final byte[] finalValue = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callbacks != null) {
                            callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), finalValue);
                        }
                    }
                });
            } else {
                callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), value);
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        final BluetoothDevice device = gatt.getDevice();
        final BluetoothGattService service = characteristic.getService();

        // With no listener there is nothing to report, so both outcomes are ignored.
        if(callbacks == null) {
            return;
        }

        if(status == BluetoothGatt.GATT_SUCCESS) {
            // The value reported is the one the characteristic holds when this callback runs,
            // which is what the last setValue put there.
            byte[] value = characteristic.getValue();
            if(value == null) {
                value = new byte[0];
            }
            if(postToMainThread) {
                final byte[] finalValue = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callbacks != null) {
                            callbacks.onCharacteristicWrite(device.getAddress(), service.getUuid(), characteristic.getUuid(), finalValue);
                        }
                    }
                });
            } else {
                callbacks.onCharacteristicWrite(device.getAddress(), service.getUuid(), characteristic.getUuid(), value);
            }
        } else {
            if(postToMainThread) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callbacks != null) {
                            // Here getValue is read only when the posted runnable runs, and a null
                            // value is passed on unchanged.
                            callbacks.onCharacteristicWriteFailed(device.getAddress(), service.getUuid(), characteristic.getUuid(), characteristic.getValue());
                        }
                    }
                });
            } else {
                callbacks.onCharacteristicWriteFailed(device.getAddress(), service.getUuid(), characteristic.getUuid(), characteristic.getValue());
            }

        }

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if(callbacks != null) {
            final BluetoothDevice device = gatt.getDevice();
            final BluetoothGattService service = characteristic.getService();
            byte[] value = characteristic.getValue();
            if(value == null) {
                value = new byte[0];
            }
            if(postToMainThread) {
                final byte[] finalValue = value;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(callbacks != null) {
                            callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), finalValue);
                        }
                    }
                });
            } else {
                callbacks.onCharacteristicUpdate(device.getAddress(), service.getUuid(), characteristic.getUuid(), value);
            }
        }

    }

    /**
     * This method and the overrides after onDescriptorWrite only delegate to super. Descriptor
     * reads, reliable writes, RSSI, MTU and PHY events reach no listener.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        Logger.log("BLECentralManager_OnDescriptorWrite","Callback executed");

        // A successful write for the characteristic being enabled advances the chain, and any
        // other UUID leaves the queue as is. A failed write skips to the next characteristic.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            String characteristicUuid = descriptor.getCharacteristic().getUuid().toString();
            String notifyingCharacteristicUuid = notifyingCharacteristicUuids.get(gatt.getDevice().getAddress());
            ArrayDeque<BluetoothGattCharacteristic> pendingNotifyQueue = pendingNotifyQueues.get(gatt.getDevice().getAddress());
            if(characteristicUuid.toLowerCase().equals(notifyingCharacteristicUuid.toLowerCase())) {
                Logger.log("BLECentralManager_OnDescriptorWrite","Notification is enabled for characteristic = "+characteristicUuid);

                // An empty queue means the last enable has finished, and only then is the device
                // reported ready.
                if(pendingNotifyQueue.size() > 0) {
                    BluetoothGattCharacteristic pendingNotifyCharacteristic = pendingNotifyQueue.pop();
                    notifyingCharacteristicUuids.put(gatt.getDevice().getAddress(), pendingNotifyCharacteristic.getUuid().toString());
                    enableNotification(gatt, pendingNotifyCharacteristic, true);
                } else {
                    if(callbacks != null) {
                        final String address = gatt.getDevice().getAddress();
                        Logger.log("BLECentralManager_OnDescriptorWrite","Device is ready to communicate with BLE peripheral");
                        if(postToMainThread) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(callbacks != null) {
                                        callbacks.onDeviceConnectedAndReadyToCommunicate(address, discoveredServices.get(address));
                                    }
                                }
                            });
                        } else {
                            callbacks.onDeviceConnectedAndReadyToCommunicate(address, discoveredServices.get(address));
                        }
                    }
                }
            }
        } else {
            Logger.log("BLECentralManager_OnDescriptorWrite","Notification could not be enabled, status = "+status);
            // A failed write does not retry the same characteristic. The chain moves on, so a
            // device whose descriptor writes all fail is still reported ready once the queue
            // empties.
            enableNextNotification(gatt);
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        super.onReliableWriteCompleted(gatt, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        super.onReadRemoteRssi(gatt, rssi, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
    }


    @Override
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    @Override
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        super.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    /**
     * A null device is ignored. autoConnect is false, so the stack makes a direct attempt, and the
     * 10 s timeout below limits how long that attempt may take.
     */
    public void connect(BluetoothDevice device) {
        if(device != null) {
            String address = device.getAddress();

            BluetoothGatt gatt;

            // From Marshmallow on, TRANSPORT_LE asks for a low-energy link. Earlier releases lack
            // that overload and use the default transport.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // Build.VERSION_CODES.M == Marshmallow
                gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            } else {
                gatt = device.connectGatt(context, false, this);
            }

            // Each connect replaces the timeout kept for its address. If no connected state arrives
            // within 10000 ms (10 s), the task disconnects and retries.
            ConnectionTimeoutTask timeoutTask = new ConnectionTimeoutTask(this, gatt, address);
            timeoutTasks.put(address, timeoutTask);
            handler.postDelayed(timeoutTask, 10000);
        }
    }

    /**
     * Runs when a connection does not come up in time. It disconnects and closes gatt and tries
     * address again through connectByAddress, which counts against retryCount.
     */
    public static class ConnectionTimeoutTask implements Runnable {

        public GattManager central;
        public BluetoothGatt gatt;
        public String address;

        public ConnectionTimeoutTask(GattManager central, BluetoothGatt gatt, String address) {
            this.central = central;
            this.gatt = gatt;
            this.address = address;
        }

        @Override
        public void run() {
            Logger.log("BLECentralManager_ConnectionState", "Connection Timeout = ");
            if(central != null) {
                if (gatt != null) {
                    // disconnect followed by close releases this attempt's gatt, so the retry in
                    // connectByAddress opens a new one instead of reusing it.
                    gatt.disconnect();
                    gatt.close();
                }
                // This path goes through connectByAddress, so timeouts and status-133 disconnects
                // draw on the same retryCount.
                central.connectByAddress(address);
            }
        }
    }

    public final void connectByAddress(final String address) {
        // Example: starting from 3, three attempts bring the count to 0. The fourth call lands
        // here, reports onDeviceConnectionFailed and resets the count to 3.
        if(retryCount < 1) {
            Logger.log("BLECentralManager_ConnectionState", "Device Connection Failed = "+address);
            if(this.callbacks != null) {
                if (postToMainThread) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(callbacks != null) {
                                callbacks.onDeviceConnectionFailed(address);
                            }
                        }
                    });
                } else {
                    callbacks.onDeviceConnectionFailed(address);
                }
            } else {
                Logger.log("BluetoothCentralManager","callback is null");
            }

            retryCount = 3;
            return;
        }

        // The counter is decremented only when a device object was obtained and connect was
        // called.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if(device != null) {
            connect(device);
            retryCount--;
        }
    }

    /**
     * Enables one characteristic. setCharacteristicNotification turns on local delivery, then the
     * descriptor write tells the peripheral to send. The chain continues in onDescriptorWrite, or
     * at once through enableNextNotification when a step fails to start.
     */
    public final void enableNotification(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        if(this.bluetoothAdapter == null || gatt == null) {
            Logger.log("BLECentralManager_Notification", "Bluetooth Gatt is null");
            return;
        }

        if(gatt.setCharacteristicNotification(characteristic, enabled)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
            if(descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Recorded before the descriptor write is issued, since its callback can arrive
                // before writeDescriptor returns.
                notifyingCharacteristicUuids.put(gatt.getDevice().getAddress(), characteristic.getUuid().toString());
                // false means the write was never queued, so no onDescriptorWrite will come and
                // the chain must be moved on from here.
                if(!gatt.writeDescriptor(descriptor)) {
                    Logger.log("BLECentralManager_Notification", "Descriptor write not started");
                    enableNextNotification(gatt);
                }

            } else {
                // Without the descriptor no onDescriptorWrite follows, so the chain skips to the
                // next characteristic.
                Logger.log("BLECentralManager_Notification", "Descriptor is null");
                enableNextNotification(gatt);
            }
        } else {
            // setCharacteristicNotification refused, so no descriptor write is tried and the chain
            // moves on.
            Logger.log("BLECentralManager_Notification", "There is no notify property for this characteristic");
            enableNextNotification(gatt);
        }
    }

    /**
     * Goes on past a characteristic whose notification could not be enabled: the next queued one
     * is enabled, or the device is reported ready when none is left.
     */
    public final void enableNextNotification(BluetoothGatt gatt) {
        // enableNextNotification and enableNotification call each other. Each pop shortens the
        // queue, so the recursion ends after at most one level per queued characteristic.
        String address = gatt.getDevice().getAddress();
        ArrayDeque<BluetoothGattCharacteristic> pendingNotifyQueue = pendingNotifyQueues.get(address);
        // Unlike onDescriptorWrite, this path pops without updating notifyingCharacteristicUuids
        // and leaves enableNotification to record the UUID before writing.
        if(pendingNotifyQueue.size() > 0) {
            enableNotification(gatt, pendingNotifyQueue.pop(), true);
        } else if(callbacks != null) {
            if (postToMainThread) {
                handler.post(new ConnectedNotifier(this, address));
            } else {
                callbacks.onDeviceConnectedAndReadyToCommunicate(address, discoveredServices.get(address));
            }
        }
    }
}
