package com.brinovo.android.backspin.zone.model;

/**
 * A ZoneEvent represents an update about a zone.
 * It will contain the Zone itself and the type of the event.
 */
public class ZoneEvent {

  /**
   * ENTER and EXIT mark transitions. ZoneWatcher sends INSIDE right after ENTER and OUTSIDE right
   * after EXIT, and sends one of them on every update.
   */
  public enum Type {

    /**
     * The position has just entered the zone.
     */
    ENTER,

    /**
     * The position has just exited the zone.
     */
    EXIT,

    /**
     * The position is currently inside of the zone.
     */
    INSIDE,

    /**
     * The position is currently outside of the zone.
     */
    OUTSIDE;

  }

  private Zone mZone;
  private Type mType;

  public ZoneEvent(Zone zone, Type type) {
    this.mZone = zone;
    this.mType = type;
  }

  /**
   * Get the type of the event.
   */
  public Type getType() {
    return mType;
  }

  /**
   * Get the zone that is related to this event.
   *
   * @return The related zone.
   */
  public Zone getZone() {
    return mZone;
  }

  /**
   * Zone has no toString of its own, so the default Object form is printed.
   */
  @Override
  public String toString() {
    return "ZoneEvent{" +
        "mZone=" + mZone +
        ", mType=" + mType +
        '}';
  }

}
