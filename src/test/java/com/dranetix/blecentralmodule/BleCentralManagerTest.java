/*
 * Robolectric tests drive BleCentralManager the way an app would, with a listener that turns each
 * callback into one string in events, and then assert on that whole list. The helpers build
 * services whose characteristics each carry a config descriptor, register a shadow peripheral that
 * offers those services to every new gatt, and accept the latest connection attempt, which starts
 * discovery and the notification chain in GattManager. Timeouts and posted callbacks run only when
 * a test advances or idles the main looper. Both static instances are cleared before each test, so
 * retryCount and the per-address maps start empty.
 */
package com.dranetix.blecentralmodule;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import app.ble.central.GattManager;
import app.ble.central.HexUtils;

import com.dranetix.blecentralmodule.interfaces.BleCentralManagerCallbacks;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The facade as an app drives it; Robolectric's Bluetooth shadows play the peripheral. */
@RunWith(RobolectricTestRunner.class)
public class BleCentralManagerTest {

    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * A second address lets tests check that the per-address maps and timeouts keep two devices
     * apart.
     */
    static final String OTHER_ADDRESS = "66:77:88:99:AA:BB";
    static final UUID SERVICE = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    static final UUID OTHER_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    static final UUID OTHER_NOTIFY = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00002a39-0000-1000-8000-00805f9b34fb");
    /**
     * Equal to GattManager's clientConfigUuid, so enableNotification finds the descriptors that
     * service() adds.
     */
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Each listener callback appends exactly one entry, so asserting on the list checks order and
     * count as well as content.
     */
    final List<String> events = new ArrayList<>();
    BleCentralManager central;

    @Before
    public void setUp() {
        // GattManager.getInstance builds a new manager only when instance is null, so without
        // these resets one test's retryCount and maps would reach the next.
        BleCentralManager.instance = null;
        GattManager.instance = null;
        central = BleCentralManager.getInstance(RuntimeEnvironment.getApplication());
        central.setOnBluetoothCentralListener(new BleCentralManagerCallbacks() {
            @Override
            public void onDeviceConnectedAndReadyToCommunicate(String address, Map<String, ArrayList<String>> map) {
                // The map prints in discovery order because GattManager stores LinkedHashMaps, for
                // example "{serviceUuid=[notifyUuid, writeUuid]}".
                events.add("ready " + address + " " + map);
            }

            @Override
            public void onDeviceDisconnected(String address) {
                events.add("disconnected " + address);
            }

            @Override
            public void onDeviceConnectionFailed(String address) {
                events.add("failed " + address);
            }

            @Override
            public void onCharacteristicUpdate(String address, UUID service, UUID characteristic, byte[] data) {
                // toHex with false gives two uppercase digits per byte and no spaces, so {0x01,
                // 0xA0} is recorded as "01A0".
                events.add("update " + characteristic + " " + HexUtils.toHex(data, false));
            }

            @Override
            public void onCharacteristicWrite(String address, UUID service, UUID characteristic, byte[] data) {
                events.add("write " + characteristic + " " + HexUtils.toHex(data, false));
            }

            @Override
            public void onCharacteristicWriteFailed(String address, UUID service, UUID characteristic, byte[] data) {
                // Only the UUID is recorded, because the failure path in GattManager passes
                // getValue() unchanged and that value may be null.
                events.add("writeFailed " + characteristic);
            }

            @Override
            public void onCharacteristicReadFailed(String address, UUID service, UUID characteristic) {
                events.add("readFailed " + characteristic);
            }
        });
    }

    /**
     * The varargs alternate a UUID and an Integer property mask, so service(SERVICE, NOTIFY,
     * PROPERTY_NOTIFY, WRITE, PROPERTY_WRITE) builds two characteristics, and an odd count fails
     * at i + 1.
     */
    static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic((UUID) characteristics[i], (Integer) characteristics[i + 1], 0);
            // Every characteristic gets a config descriptor, so a test needing one without it adds
            // that characteristic directly.
            characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG, 0));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** A peripheral at address that offers services to each new gatt and lets its notify characteristics notify. */
    static BluetoothDevice peripheral(String address, BluetoothGattService... services) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        // The interceptor runs for each gatt that connectGatt creates, so retried connections
        // discover the same services.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Notification is allowed for every characteristic, but GattManager queues
                    // only those with PROPERTY_NOTIFY.
                    shadowOf(gatt).allowCharacteristicNotification(characteristic);
                }
            }
        });
        return device;
    }

    /** The peripheral accepts the latest connection attempt. */
    static BluetoothGatt accept(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The last gatt is taken because each timeout or 133 retry adds a new one to the device's
        // list.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        // This makes the manager see STATE_CONNECTED, which cancels the timeout and starts
        // discovery.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return gatt;
    }

    BluetoothGatt connected(BluetoothGattService... services) {
        BluetoothDevice device = peripheral(ADDRESS, services);
        central.connect(ADDRESS);
        BluetoothGatt gatt = accept(device);
        // The ready event from setup is dropped, so assertions see only what the test body causes.
        events.clear();
        return gatt;
    }

    @Test
    public void connectEnablesEveryNotificationInTurnThenReportsReadyOnce() {
        BluetoothDevice device = peripheral(ADDRESS,
                service(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE),
                service(OTHER_SERVICE, OTHER_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        central.connect(ADDRESS);
        BluetoothGatt gatt = accept(device);

        Map<UUID, List<UUID>> offered = Map.of(SERVICE, Arrays.asList(NOTIFY, WRITE), OTHER_SERVICE, Arrays.asList(OTHER_NOTIFY));
        List<String> order = new ArrayList<>();
        for (BluetoothGattService service : gatt.getServices()) {
            order.add(service.getUuid() + "=" + offered.get(service.getUuid()));
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                // Comparing with == works here because each characteristic in this test has
                // exactly one property bit.
                boolean notifies = characteristic.getProperties() == BluetoothGattCharacteristic.PROPERTY_NOTIFY;
                // Only notify characteristics should have ENABLE_NOTIFICATION_VALUE written to
                // their config descriptor, and the write characteristic's descriptor stays
                // untouched.
                assertEquals(notifies, Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(CONFIG).getValue()));
            }
        }
        // A single ready event proves it is sent once, when the last descriptor write empties the
        // queue.
        assertEquals(Arrays.asList("ready " + ADDRESS + " {" + String.join(", ", order) + "}"), events);
    }

    @Test
    public void connectToDeviceWithoutNotificationsIsReadyAtOnce() {
        BluetoothDevice device = peripheral(ADDRESS, service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        central.connect(device);
        accept(device);
        // With no notify characteristic, onServicesDiscovered reports ready itself without any
        // descriptor write.
        assertEquals(Arrays.asList("ready " + ADDRESS + " {" + SERVICE + "=[" + WRITE + "]}"), events);
    }

    @Test
    public void notifyCharacteristicWithoutConfigDescriptorIsSkipped() {
        BluetoothGattService service = service(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // This characteristic has no config descriptor, so enableNotification calls
        // enableNextNotification instead of waiting for an onDescriptorWrite that never comes.
        service.addCharacteristic(new BluetoothGattCharacteristic(OTHER_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
        BluetoothDevice device = peripheral(ADDRESS, service);
        central.connect(device);
        accept(device);
        // Both characteristics still appear in the map, since discovery lists every characteristic
        // whether or not its notification was enabled.
        assertEquals(Arrays.asList("ready " + ADDRESS + " {" + SERVICE + "=[" + NOTIFY + ", " + OTHER_NOTIFY + "]}"), events);
    }

    /** Both peripherals answer discovery and descriptor writes only after both discoveries have begun. */
    @Test
    public void overlappingDiscoveriesEachEnableTheirOwnNotifications() {
        GattManager manager = central.gattManager;
        List<Runnable> answers = new ArrayList<>();
        // Replacing the gatt's callback holds back discovery and descriptor results, so both
        // devices are mid-chain at once before any answer reaches the manager.
        BluetoothGattCallback answersLater = new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                answers.add(() -> manager.onServicesDiscovered(gatt, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                answers.add(() -> manager.onDescriptorWrite(gatt, descriptor, status));
            }
        };
        for (String address : Arrays.asList(ADDRESS, OTHER_ADDRESS)) {
            BluetoothDevice device = peripheral(address, service(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, OTHER_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            central.connect(device);
            BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
            shadowOf(gatt).setGattCallback(answersLater);
            // The manager is called directly because the gatt's callback was replaced; this
            // records the gatt and starts discovery, whose answer is queued.
            manager.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }
        // Answers run first in, first out, and each one may queue a further descriptor write
        // answer, so the loop continues until both chains finish.
        while (!answers.isEmpty()) {
            answers.remove(0).run();
        }
        String map = " {" + SERVICE + "=[" + NOTIFY + ", " + OTHER_NOTIFY + "]}";
        // Both devices reach ready because pendingNotifyQueues and notifyingCharacteristicUuids
        // are keyed by address, and ADDRESS comes first because its answers were queued first.
        assertEquals(Arrays.asList("ready " + ADDRESS + map, "ready " + OTHER_ADDRESS + map), events);
    }

    @Test
    public void emptyAddressConnectsNothing() {
        central.connect("");
        // A next task time of zero means nothing is scheduled, so no connection timeout was posted
        // for the empty address.
        assertEquals(Duration.ZERO, shadowOf(getMainLooper()).getNextScheduledTaskTime());
        assertTrue(central.gattManager.connectedGatts.isEmpty());
    }

    @Test
    public void unansweredConnectRetriesOnEachTimeoutThenFailsOnce() {
        BluetoothDevice device = peripheral(ADDRESS);
        central.connect(ADDRESS);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Four gatts after 30 s: the first attempt plus one for each timeout at 10, 20 and 30 s,
        // as connectByAddress draws retryCount from 3 down to 0.
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
        // Each timeout disconnects and closes the gatt it was created with before retrying.
        assertTrue(shadowOf(shadowOf(device).getBluetoothGatts().get(0)).isClosed());
        assertTrue(events.isEmpty());

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(4, shadowOf(device).getBluetoothGatts().size());
        // At 40 s retryCount is 0, so connectByAddress reports failed once and resets the count to
        // 3 without starting a connection, which leaves no further timeout.
        assertEquals(Arrays.asList("failed " + ADDRESS), events);

        // A connect that gave no gatt still retries by its address.
        new GattManager.ConnectionTimeoutTask(central.gattManager, null, ADDRESS).run();
        // The reset count of 3 lets this run start one more connection, even with a null gatt.
        assertEquals(5, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void eachConnectionKeepsItsOwnTimeout() {
        BluetoothDevice first = peripheral(ADDRESS, service(SERVICE));
        BluetoothDevice second = peripheral(OTHER_ADDRESS);
        central.connect(first);
        central.connect(second);
        BluetoothGatt gatt = accept(first);
        // At 11 s the second device's 10 s timeout has fired, but the first device's timeout was
        // removed when it connected.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

        assertTrue(shadowOf(gatt).isConnected());
        // Two gatts show the second device retried on its own timeout, which the first device's
        // connect did not cancel.
        assertEquals(2, shadowOf(second).getBluetoothGatts().size());
    }

    @Test
    public void status133DisconnectRetriesWithoutReportingDisconnect() {
        BluetoothGatt gatt = connected(service(SERVICE));
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);

        // The manager closes the gatt and clears this address before retrying, so the retry starts
        // from a new connectGatt.
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, shadowOf(gatt.getDevice()).getBluetoothGatts().size());
        // A 133 status is treated as a failed attempt, so no disconnected event is reported.
        assertTrue(events.isEmpty());

        BluetoothGatt retry = shadowOf(gatt.getDevice()).getBluetoothGatts().get(1);
        shadowOf(retry).getGattCallback().onConnectionStateChange(retry, 133, BluetoothProfile.STATE_DISCONNECTED);
        // The earlier disconnect removed the stored gatt, so this time the manager closes the gatt
        // passed to the callback.
        assertTrue(shadowOf(retry).isClosed());
    }

    @Test
    public void sendDataPicksWriteTypeFromPropertiesAndReportsTheWrite() {
        int both = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        BluetoothGatt gatt = connected(service(SERVICE, WRITE, both, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        central.sendData(ADDRESS, SERVICE, WRITE, new byte[] {0x01, (byte) 0xA0});
        central.sendData(ADDRESS, SERVICE, NOTIFY, new byte[] {0x02});

        // With both write properties set, the characteristic ends up with WRITE_TYPE_DEFAULT.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, gatt.getService(SERVICE).getCharacteristic(WRITE).getWriteType());
        // The notify-only characteristic cannot be written, so it is reported as writeFailed,
        // after the successful write.
        assertEquals(Arrays.asList("write " + WRITE + " 01A0", "writeFailed " + NOTIFY), events);
    }

    @Test
    public void sendDataWithWriteTypeUsesTheGivenType() {
        BluetoothGatt gatt = connected(service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE));
        central.sendData(ADDRESS, SERVICE, WRITE, new byte[] {0x05}, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        // An explicit write type takes the place of any type picked from properties.
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, gatt.getService(SERVICE).getCharacteristic(WRITE).getWriteType());
        assertEquals(Arrays.asList("write " + WRITE + " 05"), events);
    }

    @Test
    public void readDataReportsThePeripheralsValueOrTheFailure() {
        BluetoothGatt gatt = connected(service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_READ, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        gatt.getService(SERVICE).getCharacteristic(WRITE).setValue(new byte[] {0x2A});
        central.readData(ADDRESS, SERVICE.toString(), WRITE.toString());
        central.readData(ADDRESS, SERVICE.toString(), NOTIFY.toString());

        // The readable characteristic reports its value as an update, and the notify-only one
        // reports readFailed.
        assertEquals(Arrays.asList("update " + WRITE + " 2A", "readFailed " + NOTIFY), events);
    }

    @Test
    public void notificationReportsItsBytes() {
        BluetoothGatt gatt = connected(service(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE).getCharacteristic(NOTIFY);
        byte[] value = {0x10, (byte) 0xFE};
        // GattManager reads the bytes from characteristic.getValue(), so the value is also set on
        // the characteristic.
        characteristic.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);

        assertEquals(Arrays.asList("update " + NOTIFY + " 10FE"), events);
    }

    @Test
    public void disconnectReportsAndForgetsTheDeviceButIgnoresUnknownAddress() {
        BluetoothGatt gatt = connected(service(SERVICE));
        central.disconnect("AA:BB:CC:DD:EE:FF");
        assertTrue(events.isEmpty());
        // An address with no stored gatt is ignored, and the known device stays connected.
        assertTrue(shadowOf(gatt).isConnected());

        central.disconnect(ADDRESS);
        assertEquals(Arrays.asList("disconnected " + ADDRESS), events);
        // After the disconnect event the device is no longer reported as the latest connected one.
        assertNull(central.getLatestConnectedDeviceAddress());
    }

    @Test
    public void connectedDeviceQueries() {
        assertNull(central.getLatestConnectedDeviceAddress());
        connected(service(SERVICE));
        BluetoothDevice later = peripheral("66:77:88:99:AA:BB", service(SERVICE));
        central.connect(later);
        accept(later);
        // The latest connected address follows the most recent accept, not the first connection.
        assertEquals("66:77:88:99:AA:BB", central.getLatestConnectedDeviceAddress());

        BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
        shadowOf(manager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, later);
        // The lowercase form of the address still matches the device added to the manager's
        // connected list.
        assertTrue(central.isDeviceConnected("66:77:88:99:aa:bb"));
        // ADDRESS has a connected gatt but was not added to the manager's list, so it reads as not
        // connected.
        assertFalse(central.isDeviceConnected(ADDRESS));
        assertEquals(Arrays.asList(later), central.getConnectedDevicesList());
    }

    @Test
    public void operationsOnUiThreadWaitForTheMainLooper() {
        connected(service(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ));
        central.setAllowOperationsOnUIThread(true);
        central.sendData(ADDRESS, SERVICE, WRITE, new byte[] {0x07});
        central.sendData(ADDRESS, SERVICE, WRITE, new byte[] {0x08}, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        central.sendData(ADDRESS, SERVICE, WRITE, new byte[] {0x09});
        central.readData(ADDRESS, SERVICE.toString(), WRITE.toString());
        // With UI-thread delivery on, each event is posted to the main looper, so nothing is
        // recorded until it runs.
        assertTrue(events.isEmpty());

        shadowOf(getMainLooper()).idle();
        // Posted events keep call order, and the read returns 09, the value left by the last
        // write.
        List<String> expected = Arrays.asList("write " + WRITE + " 07", "write " + WRITE + " 08", "write " + WRITE + " 09", "update " + WRITE + " 09");
        assertEquals(expected, events);

        // Events already posted when the listener is removed are dropped.
        BluetoothDevice later = peripheral(OTHER_ADDRESS, service(SERVICE));
        central.connect(later);
        accept(later);
        central.disconnect(ADDRESS);
        // Each posted runnable checks callbacks again when it runs, so events queued before the
        // listener is removed are dropped.
        central.setOnBluetoothCentralListener(null);
        shadowOf(getMainLooper()).idle();
        assertEquals(expected, events);
    }

    @Test
    public void toHexGivesTwoUppercaseDigitsPerByte() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0AFF00", HexUtils.toHex(bytes, false));
        // With true, the bytes are separated by single spaces, with no space at the end.
        assertEquals("0A FF 00", HexUtils.toHex(bytes, true));
    }
}
