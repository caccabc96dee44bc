/*
 * Keyed by characteristic UUID in insertion order, so two commands on one characteristic share one
 * entry.
 */
package raldatro.operation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The results of an operation's commands, by characteristic.
 */
public class OperationResults {

    private final Map<UUID, CommandResult> results = new LinkedHashMap<>();

    void add(CommandResult result) {
        CommandResult previous = results.get(result.getCharacteristic());
        // After a characteristic has failed, later results for it are dropped. A failed read
        // followed by a successful write therefore keeps the failure.
        if (previous != null && !previous.wasSuccessful()) return;
        results.put(result.getCharacteristic(), result);
    }

    /**
     * True when every command of the operation succeeded.
     */
    public boolean wasSuccessful() {
        for (CommandResult result : results.values()) {
            if (!result.wasSuccessful()) return false;
        }
        return true;
    }

    public CommandResult getResult(UUID characteristic) {
        return results.get(characteristic);
    }
}
