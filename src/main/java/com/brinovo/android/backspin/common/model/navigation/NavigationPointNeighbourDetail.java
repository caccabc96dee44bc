/*
 * Describes one edge from a navigation point to a neighbour: the kind of connection, its distance,
 * its weight, whether it is barrier free, and a link to the neighbouring point. The scope id and
 * the parent point are transient, so they are set in code and are not read from JSON.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.BaseEntity;
import com.brinovo.android.backspin.common.model.Scoped;
import com.google.gson.annotations.SerializedName;

public class NavigationPointNeighbourDetail extends BaseEntity implements Scoped {

  @SerializedName("id")
  private int mId;

  private transient int mScopeId;

  /**
   * Known neighbourType values; the field itself is a free string and can hold other values or
   * null.
   */
  public static final String NEIGHBOUR_TYPE_STAIRS = "stairs";
  public static final String NEIGHBOUR_TYPE_ELEVATOR = "elevator";
  public static final String NEIGHBOUR_TYPE_ESCALATOR = "escalator";

  @SerializedName("neighbourType")
  private String mNeighbourType;

  /**
   * The boxed types let a missing value stay null. Unboxing distance, weight or barrierFree
   * without a null check throws NullPointerException.
   */
  @SerializedName("distance")
  private Double mDistance;

  @SerializedName("weight")
  private Double mWeight;

  @SerializedName("barrierFree")
  private Boolean mBarrierFree;

  @SerializedName("neighbour")
  private NavigationPointNeighbourDetailLink mNeighbour;

  private transient NavigationPoint mParent;

  public NavigationPointNeighbourDetail(int id, int scopeId, String neighbourType, Double distance,
                                        Double weight, Boolean barrierFree,
                                        NavigationPointNeighbourDetailLink neighbour) {
    mId = id;
    mScopeId = scopeId;
    mNeighbourType = neighbourType;
    mDistance = distance;
    mWeight = weight;
    mBarrierFree = barrierFree;
    mNeighbour = neighbour;
  }

  public Double getDistance() {
    return mDistance;
  }

  public int getId() {
    return mId;
  }

  public NavigationPointNeighbourDetailLink getNeighbour() {
    return mNeighbour;
  }

  public String getNeighbourType() {
    return mNeighbourType;
  }

  // ### TRANSIENT PROPERTIES ###

  public NavigationPoint getParent() {
    return mParent;
  }

  /**
   * Back reference to the point that owns this edge; nothing here sets it, so it stays null until
   * a caller does.
   */
  public void setParent(NavigationPoint parent) {
    mParent = parent;
  }


  // Scoped

  @Override
  public int getScopeId() {
    return mScopeId;
  }

  @Override
  public void setScopeId(int ldId) {
    mScopeId = ldId;
  }

  @Override
  public String getServerId() {
    // The server id is the numeric id as text; for example, id 42 gives "42".
    return String.valueOf(getId());
  }

  public Double getWeight() {
    return mWeight;
  }

  public Boolean isBarrierFree() {
    return mBarrierFree;
  }
}
