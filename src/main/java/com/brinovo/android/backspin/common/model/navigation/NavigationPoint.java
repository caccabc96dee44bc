/*
 * A navigation graph node at a latitude and longitude. Gson reads its neighbour links from the
 * neighbours key and its detailed neighbour records from detailedNeighbours. The resolved
 * neighbour points and the owning region are transient, so they are never read from JSON and must
 * be filled in code.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.venue.ScopeModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NavigationPoint extends ScopeModel {

  private double latitude;
  private double longitude;

  @SerializedName("neighbours")
  private Collection<NavigationPointNeighbourLink> neighbourLinks;

  private transient Region parentRegion;

  private transient List<NavigationPoint> neighbours;

  private Collection<NavigationPointNeighbourDetail> detailedNeighbours;

  /**
   * Gson uses this constructor, so all three collections stay non-null empty lists when their keys
   * are missing from the JSON. The transient neighbours list always keeps this empty list after
   * deserialization.
   */
  public NavigationPoint() {
    neighbourLinks = new ArrayList<>();
    neighbours = new ArrayList<>();
    detailedNeighbours = new ArrayList<>();
  }

  public Collection<NavigationPointNeighbourDetail> getDetailedNeighbours() {
    return detailedNeighbours;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public Collection<NavigationPointNeighbourLink> getNeighbourLinks() {
    return neighbourLinks;
  }

  /**
   * Returns the live list; there is no setter, so resolved neighbours are added to it in place.
   */
  public List<NavigationPoint> getNeighbours() {
    return neighbours;
  }

  public Region getParentRegion() {
    return parentRegion;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public void setParentRegion(Region parentRegion) {
    this.parentRegion = parentRegion;
  }
}
