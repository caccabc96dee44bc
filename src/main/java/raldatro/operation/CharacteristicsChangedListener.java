/*
 * Receives each notification that a CharacteristicSubscription forwards, as a CommandResult.
 */
package raldatro.operation;

public interface CharacteristicsChangedListener {

    void onCharacteristicChanged(CommandResult commandResult);
}
