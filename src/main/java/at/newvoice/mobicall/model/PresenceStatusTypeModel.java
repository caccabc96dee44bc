package at.newvoice.mobicall.model;

/**
 * One presence status type the server offers: its number and the text shown for it.
 */
public class PresenceStatusTypeModel {

    private final int number;
    private final String identifier;

    public PresenceStatusTypeModel(int number, String identifier) {
        this.number = number;
        this.identifier = identifier;
    }

    public int getNumber() {
        return this.number;
    }

    public String getIdentifier() {
        return this.identifier;
    }

}
