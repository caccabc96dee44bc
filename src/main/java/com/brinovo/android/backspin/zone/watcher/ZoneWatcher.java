package com.brinovo.android.backspin.zone.watcher;

import com.brinovo.android.backspin.position.model.Position;
import com.brinovo.android.backspin.zone.ZoneModule;
import com.brinovo.android.backspin.zone.listener.OnZoneEventListener;
import com.brinovo.android.backspin.zone.model.Zone;
import com.brinovo.android.backspin.zone.model.ZoneEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * The ZoneWatcher notifies its listener about zone events when the tracked
 * position is updated.
 */
public class ZoneWatcher {

    /**
     * Called on every update without a null check, so it must be set before onUpdate runs with
     * zones added.
     */
    private OnZoneEventListener listener;
    private ZoneModule module;
    /**
     * Zones found inside at the last update. Membership uses Zone equality, which is object
     * identity here.
     */
    private List<Zone> enteredZones;
    private List<Zone> zonesOfInterest;

    public ZoneWatcher(ZoneModule module) {
        this.module = module;
        this.enteredZones = new ArrayList<>();
        this.zonesOfInterest = new ArrayList<>();
    }

    /**
     * The zone is recorded before the listener is called, so the listener already sees it in
     * getEnteredZones.
     */
    private void enter(final Zone zone) {
        this.enteredZones.add(zone);
        this.listener.onZoneEvent(new ZoneEvent(zone, ZoneEvent.Type.ENTER));
        this.inside(zone);
    }

    private boolean isEntered(final Zone zone) {
        return this.enteredZones.contains(zone);
    }

    /**
     * The zone is removed before the listener is called, and OUTSIDE follows EXIT.
     */
    private void exit(final Zone zone) {
        this.enteredZones.remove(zone);
        this.listener.onZoneEvent(new ZoneEvent(zone, ZoneEvent.Type.EXIT));
        this.outside(zone);
    }

    private void inside(final Zone zone) {
        this.listener.onZoneEvent(new ZoneEvent(zone, ZoneEvent.Type.INSIDE));
    }

    private void outside(final Zone zone) {
        this.listener.onZoneEvent(new ZoneEvent(zone, ZoneEvent.Type.OUTSIDE));
    }

    /**
     * Add a zone that you want to be noticed by.
     * All Zones, that you will add to the watcher, will be informed,
     * when the position is within one of this zones.
     *
     * @param zone Zone to add to the watcher.
     * @return The current zone watcher.
     */
    public ZoneWatcher addZone(final Zone zone) {
        // Duplicates are kept. If a zone is added twice, entering it gives ENTER and INSIDE for
        // the first copy, then only INSIDE for the second, because it already counts as entered.
        this.zonesOfInterest.add(zone);
        return this;
    }

    /**
     * Add zones that you want to be noticed by.
     * All Zones, that you will add to the watcher, will be informed,
     * when the position is within one of this zones.
     *
     * @param zones Zones to add to the watcher.
     * @return The current zone watcher.
     */
    public ZoneWatcher addZones(final Zone... zones) {
        Collections.addAll(this.zonesOfInterest, zones);
        return this;
    }

    /**
     * Clear the list of zones to watch.
     *
     * @return The current zone watcher.
     */
    public ZoneWatcher clear() {
        // Clears both lists, so a zone added again starts outside and fires ENTER again.
        this.zonesOfInterest.clear();
        this.enteredZones.clear();
        return this;
    }

    /**
     * Get the list of entered zones.
     *
     * @return List of entered zones.
     */
    public List<Zone> getEnteredZones() {
        // Returns a copy, so callers cannot change the watcher's state.
        return new LinkedList<>(this.enteredZones);
    }

    /**
     * Get the event listener.
     *
     * @return The event listener.
     */
    public OnZoneEventListener getEventListener() {
        return listener;
    }

    /**
     * Get zones that are registered for.
     *
     * @return Zones that are registered for.
     */
    public List<Zone> getZonesOfInterest() {
        return new LinkedList<>(this.zonesOfInterest);
    }

    /**
     * Will be called if a new location is known. The watcher will check, if a change in location
     * has affected one or more zones, that you've registered to watch.
     *
     * @param location The newly tracked location.
     */
    public void onUpdate(Position location) {
        // The listener must not add zones or clear the watcher during this loop, because changing
        // the ArrayList while iterating it throws ConcurrentModificationException.
        for (final Zone zone : this.zonesOfInterest) {

            boolean inside = zone.contains(location);
            boolean lastInside = this.isEntered(zone);

            // Exactly one of the four branches runs for each zone: EXIT+OUTSIDE, ENTER+INSIDE,
            // INSIDE or OUTSIDE.
            if (lastInside && !inside) {
                this.exit(zone);
            }

            if (!lastInside && inside) {
                this.enter(zone);
            }

            if (lastInside && inside) {
                this.inside(zone);
            }

            if (!lastInside && !inside) {
                this.outside(zone);
            }

        }
    }

    /**
     * Set the event listener.
     *
     * @param listener The event listener.
     * @return The current zone watcher.
     */
    public ZoneWatcher setListener(OnZoneEventListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Start listening to location updates.
     */
    public ZoneWatcher start() {
        // Registers this watcher with the module. stop removes it again.
        this.module.addWatcher(this);
        return this;
    }

    /**
     * Stop listening to location updates.
     */
    public ZoneWatcher stop() {
        this.module.removeWatcher(this);
        return this;
    }

    /**
     * Add zones that you want to be noticed by.
     * All Zones, that you will add to the watcher, will be informed,
     * when the position is within one of this zones.
     *
     * @param zones Zones to add to the watcher.
     * @return The current zone watcher.
     */
    public ZoneWatcher addZones(List<Zone> zones) {
        this.zonesOfInterest.addAll(zones);
        return this;
    }

}
