/*
 * Parses a raw Bluetooth LE advertisement into flags, Tx power, device name, service UUIDs,
 * service data and manufacturer data. parseFromBytes walks the bytes one structure at a time and
 * hands each type code and its copied payload to apply. apply dispatches on the standard AD type
 * numbers to small helpers, which fill the fields of the single record being built. The getters
 * then expose those fields as they were filled.
 */
package uk.co.galnorio.thermalib.ble;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The fields of a Bluetooth LE advertisement: a run of [length, type, data] structures.
 */
public class ScanRecord {

    /**
     * parseUuid ORs a 16 or 32-bit id into the top 32 bits of this base UUID, which are all zero.
     */
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    /**
     * -1 marks flags as not advertised, since a masked flags byte is always 0..255.
     */
    private int advertiseFlags = -1;
    private int txPowerLevel = Integer.MIN_VALUE;
    private String deviceName;
    /**
     * Stays null until addServiceUuids first runs. A list structure too short for even one UUID
     * still creates it, but leaves it empty.
     */
    private List<ParcelUuid> serviceUuids;
    /**
     * Keyed by company id. A later structure for the same id replaces the earlier payload.
     */
    private final SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
    private final Map<ParcelUuid, byte[]> serviceData = new HashMap<>();

    private ScanRecord() {
    }

    /**
     * Parsing stops at a structure of length 0 or one that runs past the end; what was read
     * before it is kept.
     */
    public static ScanRecord parseFromBytes(byte[] bytes) {
        ScanRecord record = new ScanRecord();
        int i = 0;
        // A null array skips the loop, so the returned record holds only the defaults.
        while (bytes != null && i < bytes.length) {
            // The length byte counts the type byte plus the data, and is masked to 0..255.
            int length = bytes[i] & 0xFF;
            // The structure's last byte is at i + length, so that index must be below
            // bytes.length. With 3 bytes and i = 0, length 2 fits (last index 2) but length 3 does
            // not.
            if (length == 0 || i + length >= bytes.length) {
                break;
            }
            int type = bytes[i + 1] & 0xFF;
            // Copies from i + 2 up to but not including i + 1 + length, which is length - 1 bytes.
            // For example, {2, 1, 6} gives type 1 and data {6}.
            byte[] data = Arrays.copyOfRange(bytes, i + 2, i + 1 + length);
            record.apply(type, data);
            // Skips the length byte plus the count it holds, which lands on the next length byte.
            i += length + 1;
        }
        return record;
    }

    private void apply(int type, byte[] data) {
        // Unknown types are ignored. A repeated type overwrites the single-value fields but
        // appends to the UUID list.
        switch (type) {
            case 0x01:
                // An empty flags payload leaves the value at -1.
                advertiseFlags = data.length > 0 ? data[0] & 0xFF : -1;
                break;
            case 0x02: case 0x03:
                addServiceUuids(data, 2);
                break;
            case 0x04: case 0x05:
                addServiceUuids(data, 4);
                break;
            case 0x06: case 0x07:
                addServiceUuids(data, 16);
                break;
            case 0x08: case 0x09:
                // Decoded with the platform default charset. The shortened and complete name types
                // share this field, so whichever comes later wins.
                deviceName = new String(data);
                break;
            case 0x0A:
                // data[0] is a signed byte, so 0xF4 yields -12 rather than 244.
                txPowerLevel = data.length > 0 ? data[0] : Integer.MIN_VALUE;
                break;
            case 0x16:
                addServiceData(data, 2);
                break;
            case 0x20:
                addServiceData(data, 4);
                break;
            case 0x21:
                addServiceData(data, 16);
                break;
            case 0xFF:
                if (data.length >= 2) {
                    // The company id is little-endian, e.g. 0x76 0x03 gives 886.
                    int id = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
                    manufacturerSpecificData.put(id, Arrays.copyOfRange(data, 2, data.length));
                }
                break;
        }
    }

    private void addServiceUuids(byte[] data, int size) {
        if (serviceUuids == null) {
            serviceUuids = new ArrayList<>();
        }
        // Only whole UUIDs are read and leftover bytes are dropped. For example, 5 bytes of 16-bit
        // ids give two UUIDs.
        for (int i = 0; i + size <= data.length; i += size) {
            serviceUuids.add(parseUuid(data, i, size));
        }
    }

    private void addServiceData(byte[] data, int size) {
        // The data starts with its UUID and the rest is the payload, which may be empty. Data
        // shorter than one UUID is dropped.
        if (data.length >= size) {
            serviceData.put(parseUuid(data, 0, size), Arrays.copyOfRange(data, size, data.length));
        }
    }

    /** UUIDs are little-endian; 16 and 32-bit ones sit in the Bluetooth base UUID. */
    private static ParcelUuid parseUuid(byte[] data, int offset, int size) {
        // Wrapping with an offset sets the buffer's position there, so the reads below start at
        // this UUID.
        ByteBuffer b = ByteBuffer.wrap(data, offset, size).order(ByteOrder.LITTLE_ENDIAN);
        if (size == 16) {
            // Little-endian order puts the low 64 bits first, so they are read before the high
            // half.
            long low = b.getLong();
            long high = b.getLong();
            return new ParcelUuid(new UUID(high, low));
        }
        // The masks keep the id unsigned. For example, bytes 0xFF 0xFE give 0xFEFF rather than the
        // negative value getShort returns.
        long shortId = size == 2 ? b.getShort() & 0xFFFFL : b.getInt() & 0xFFFFFFFFL;
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() | (shortId << 32),
                BASE_UUID.getLeastSignificantBits()));
    }

    public int getAdvertiseFlags() {
        return advertiseFlags;
    }

    /** Null when the advertisement lists no service. */
    public List<ParcelUuid> getServiceUuids() {
        return serviceUuids;
    }

    /**
     * Returns the record's own SparseArray, not a copy.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return manufacturerSpecificData;
    }

    /**
     * Null when no structure carried that company id.
     */
    public byte[] getManufacturerSpecificData(int manufacturerId) {
        return manufacturerSpecificData.get(manufacturerId);
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return serviceData;
    }

    /** Integer.MIN_VALUE when not advertised. */
    public int getTxPowerLevel() {
        return txPowerLevel;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
