package app.ble.central;

import com.dranetix.blecentralmodule.interfaces.BleCentralManagerCallbacks;

/**
 * Posted to the main handler to report that address is ready, passing its discovered service map.
 * Nothing is reported if the listener was removed in the meantime.
 */
public class ConnectedNotifier implements Runnable {

    public final String address;
    public final GattManager central;

    public ConnectedNotifier(GattManager central, String address) {
        this.central = central;
        this.address = address;
    }

    @Override
    public void run() {
        BleCentralManagerCallbacks callback = central.callbacks;
        if (callback != null) {
            callback.onDeviceConnectedAndReadyToCommunicate(address, central.discoveredServices.get(address));
        }
    }

}
