/*
 * A rectangular area of a level, bounded by south-west and north-east coordinates, holding its
 * barriers, links to neighbouring regions and its navigation points. The level is resolved lazily
 * from the level link and then cached. The parent graph is a transient back reference set through
 * its setter. The collection getters create empty lists on demand, so callers get a non-null
 * collection they can fill in place.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.Link;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.venue.ScopeModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

public class Region extends ScopeModel {

  private String name;

  private double southWestLatitude;

  private double southWestLongitude;

  private double northEastLatitude;

  private double northEastLongitude;

  @SerializedName("level")
  private RegionLevelLink levelLink;

  /**
   * These collections have no initializer, so they stay null until Gson fills them or a getter
   * creates an empty list.
   */
  private Collection<Barrier> barriers;

  private Collection<RegionNeighbourLink> neighbours;

  private Collection<NavigationPoint> navigationPoints;

  private transient Level level;

  private transient NavigationGraph parentNavigationGraph;

  // #########################
  // ### GETTERS & SETTERS ###
  // #########################

  public Collection<Barrier> getBarriers() {
    if (barriers == null) {
      barriers = new ArrayList<>();
    }
    return barriers;
  }

  public Level getLevel() {
    // The level resolves only once: the link's child is cast and cached, so a later setLevelLink
    // does not change the result. With no link it returns null. If the child is not a Level, the
    // cast throws ClassCastException.
    if (level == null && levelLink != null) {
      Link link = levelLink;
      level = (Level) link.getChild();
    }
    return level;
  }

  public RegionLevelLink getLevelLink() {
    return levelLink;
  }

  public String getName() {
    return name;
  }

  public Collection<NavigationPoint> getNavigationPoints() {
    if (navigationPoints == null) {
      navigationPoints = new ArrayList<>();
    }
    return navigationPoints;
  }

  public Collection<RegionNeighbourLink> getNeighbours() {
    if (neighbours == null) {
      neighbours = new ArrayList<>();
    }
    return neighbours;
  }

  // #########################
  // ### TRANSIENT METHODS ###
  // #########################

  public LatLng getNorthEast() {
    // Unlike the cached corners in LevelPlan, a new LatLng is built on each call.
    return new LatLng(northEastLatitude, northEastLongitude);
  }

  public double getNorthEastLatitude() {
    return northEastLatitude;
  }

  public double getNorthEastLongitude() {
    return northEastLongitude;
  }

  public NavigationGraph getParentNavigationGraph() {
    return parentNavigationGraph;
  }

  public LatLng getSouthWest() {
    return new LatLng(southWestLatitude, southWestLongitude);
  }

  public double getSouthWestLatitude() {
    return southWestLatitude;
  }

  public double getSouthWestLongitude() {
    return southWestLongitude;
  }

  /**
   * Set the link before the first getLevel call, because the level resolved from the link is
   * cached.
   */
  public void setLevelLink(RegionLevelLink levelLink) {
    this.levelLink = levelLink;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setNorthEastLatitude(double northEastLatitude) {
    this.northEastLatitude = northEastLatitude;
  }

  public void setNorthEastLongitude(double northEastLongitude) {
    this.northEastLongitude = northEastLongitude;
  }

  public void setParentNavigationGraph(NavigationGraph parentNavigationGraph) {
    this.parentNavigationGraph = parentNavigationGraph;
  }

  public void setSouthWestLatitude(double southWestLatitude) {
    this.southWestLatitude = southWestLatitude;
  }

  public void setSouthWestLongitude(double southWestLongitude) {
    this.southWestLongitude = southWestLongitude;
  }
}
