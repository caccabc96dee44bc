package raldatro.operation;

import java.util.UUID;

import raldatro.Device;

/**
 * Notifications of one characteristic: start() connects if needed and switches them on, each
 * notification goes to the listener, stop() switches them off.
 */
public class CharacteristicSubscription implements Device.NotificationListener {

    private final Device device;
    private final UUID service;
    private final UUID characteristic;
    private CharacteristicsChangedListener listener;

    public CharacteristicSubscription(Device device, UUID service, UUID characteristic) {
        this.device = device;
        this.service = service;
        this.characteristic = characteristic;
    }

    public void setOnCharacteristicsChangedListener(CharacteristicsChangedListener listener) {
        this.listener = listener;
    }

    public void start() {
        device.subscribe(service, characteristic, this);
    }

    public void stop() {
        device.unsubscribe(service, characteristic, this);
    }

    @Override
    public void onNotification(CommandResult result) {
        if (listener != null) {
            listener.onCharacteristicChanged(result);
        }
    }
}
