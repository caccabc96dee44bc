package raldatro.operation;

import java.util.UUID;

/**
 * The outcome of one GATT read, write or notification on a characteristic.
 */
public class CommandResult {

    private final UUID characteristic;
    private final boolean successful;
    private final byte[] value;

    public CommandResult(UUID characteristic, boolean successful, byte[] value) {
        this.characteristic = characteristic;
        this.successful = successful;
        this.value = value;
    }

    public UUID getCharacteristic() {
        return characteristic;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    /**
     * The value's bytes as an unsigned little-endian number (GATT byte order); 0 for no value.
     */
    public int getValueAsInt() {
        int result = 0;
        if (value == null) return 0;
        for (int i = Math.min(value.length, 4) - 1; i >= 0; i--) {
            result = (result << 8) | (value[i] & 0xFF);
        }
        return result;
    }
}
