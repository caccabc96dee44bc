package at.newvoice.mobicall.ui.records;

/**
 * Determines how the alarms are sorted in the event "page".
 */
enum MainListSorting {
    /**
     * INITIAL sorts the same as RECEIVED; SUBJECT leaves launched alarms out of the list.
     */
    INITIAL,
    TYPE,
    RECEIVED,
    SUBJECT;
}
