/*
 * Immutable status entry for one person, keyed by account UUID. The fields are public final, so
 * the getters return the same values as direct field access.
 */
package at.newvoice.mobicall.model;

import java.util.UUID;

public class PresencePersonStatusModel {

    public final UUID accountUuid;
    public final String personName;
    public final int personStatus;


    public PresencePersonStatusModel(UUID accountUuid, String personName, int personStatus) {
        this.accountUuid = accountUuid;
        this.personName = personName;
        this.personStatus = personStatus;
    }

    public UUID getAccountUuid() {
        return accountUuid;
    }

    public String getPersonName() {
        return personName;
    }

    public int getPersonStatus() {
        return personStatus;
    }

    /**
     * Calls toString on the UUID directly, so a null accountUuid throws a NullPointerException
     * here.
     */
    @Override
    public String toString() {
        String r = "UUID: " + getAccountUuid().toString() +
                   " PersonName: " + getPersonName() +
                   " Status: " + getPersonStatus();
        return r;
    }
}
