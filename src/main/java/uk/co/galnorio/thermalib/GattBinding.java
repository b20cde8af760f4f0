package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * Represents the binding between a GATT service and one of its characteristics.
 */

class GattBinding {
    /**
     * How BluetoothLeDevice uses a characteristic: bit flags, combined with OR. The protocol files
     * mark every value READ, writable settings add WRITE and notifying readings add NOTIFY.
     */
    static final int READ = 0x01;
    static final int WRITE = 0x02;
    static final int INDICATE = 0x04;
    static final int NOTIFY = 0x08;


    private final String name;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final int properties;

    GattBinding(String name, UUID serviceUuid, UUID characteristicUuid, int properties) {

        this.name = name;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.properties = properties;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    String getName() {
        return name;
    }

    int getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Name and properties are left out of this text.
        return "Binding{" +
                "mServiceUUID=" + this.serviceUuid.toString() +
                ", mCharacteristicUUID=" + this.characteristicUuid.toString() +
                '}';
    }
}
