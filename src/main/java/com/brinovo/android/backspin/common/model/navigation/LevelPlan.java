/*
 * Describes the image or tile set drawn for a level, bounded by north-east and south-west
 * coordinates and rotated by a given angle. The URL builders pass the server URL, together with
 * the relative image or tile path, to ModelHelperKt. Corner and center points are built as LatLng
 * on first request and cached in transient fields, so Gson neither reads nor writes them. The
 * server URL is also transient and only the full constructor sets it, so a plan made by the empty
 * constructor passes null as the server URL to the builders.
 */
package com.brinovo.android.backspin.common.model.navigation;

import com.brinovo.android.backspin.common.model.ModelHelperKt;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.model.venue.ScopeModel;
import com.brinovo.android.backspin.common.utils.StringUtil;

@SuppressWarnings("unused")
public class LevelPlan extends ScopeModel {

  private double rotationInDegrees;

  private double northEastLatitude;

  private double northEastLongitude;

  private double southWestLatitude;

  private double southWestLongitude;

  private String relativeImageUrl;

  private String relativeTilesUrl;

  private int tilesZoomRangeMin;

  private int tilesZoomRangeMax;

  // Transient properties.

  private transient String mServerUrl;

  private transient LatLng northEastLatLng;

  private transient LatLng southWestLatLng;

  private transient LatLng centerLatLng;

  public LevelPlan() {
    // Empty by intention.
  }

  /**
   * The modification stamp goes into the inherited modifiedAt; this is the only place in the class
   * that sets mServerUrl.
   */
  @SuppressWarnings("SameParameterValue")
  public LevelPlan(String serverUrl, int id, String modified, double rotationInDegrees,
                   double northEastLatitude, double northEastLongitude,
                   double southWestLatitude, double southWestLongitude,
                   String relativeImageUrl, String relativeTilesUrl,
                   int tilesZoomRangeMin, int tilesZoomRangeMax) {
    this();
    this.id = id;
    this.modifiedAt = modified;

    mServerUrl = serverUrl;
    this.rotationInDegrees = rotationInDegrees;
    this.northEastLatitude = northEastLatitude;
    this.northEastLongitude = northEastLongitude;

    this.southWestLatitude = southWestLatitude;
    this.southWestLongitude = southWestLongitude;

    this.relativeImageUrl = relativeImageUrl;
    this.relativeTilesUrl = relativeTilesUrl;

    this.tilesZoomRangeMin = tilesZoomRangeMin;
    this.tilesZoomRangeMax = tilesZoomRangeMax;
  }

  // #########################
  // ### GETTERS & SETTERS ###
  // #########################

  public double getRotationInDegrees() {
    return rotationInDegrees;
  }

  public double getNorthEastLatitude() {
    return northEastLatitude;
  }

  public double getNorthEastLongitude() {
    return northEastLongitude;
  }

  public double getSouthWestLatitude() {
    return southWestLatitude;
  }

  public double getSouthWestLongitude() {
    return southWestLongitude;
  }

  /**
   * Builds the URL of the level plan image in JPG format for the given zoom.
   */
  public String buildImageUrlJpg(int zoom) {
    return ModelHelperKt.buildImageUrl(mServerUrl, relativeImageUrl, zoom, "jpg");
  }

  /**
   * Same inputs as the JPG builder, but asks for the png extension.
   */
  public String buildImageUrlPng(int zoom) {
    return ModelHelperKt.buildImageUrl(mServerUrl, relativeImageUrl, zoom, "png");
  }

  /**
   * True when StringUtil.isNullOrEmpty reports relativeImageUrl as set; check this before building
   * image URLs.
   */
  public boolean hasImage() {
    return !StringUtil.isNullOrEmpty(relativeImageUrl);
  }

  /**
   * Builds the URL of a single tile from server URL, relative tiles URL, zoom level and tile coordinates.
   */
  public String buildTileUrl(int zoomLevel, int xTile, int yTile) {
    return ModelHelperKt.buildTilesUrl(mServerUrl, relativeTilesUrl, zoomLevel, xTile, yTile);
  }

  /**
   * Same check as hasImage, applied to the relative tiles path; check this before building tile
   * URLs.
   */
  public boolean hasTiles() {
    return !StringUtil.isNullOrEmpty(relativeTilesUrl);
  }

  /**
   * Builds the base tile URL from the server URL and the relative tiles path only, without zoom or
   * tile coordinates.
   */
  public String buildTilesUrl() {
    return ModelHelperKt.buildUrl(mServerUrl, relativeTilesUrl);
  }

  /**
   * The zoom range fields have no initializer, so both bounds are 0 unless the JSON or the
   * constructor sets them.
   */
  public int getTilesZoomRangeMin() {
    return tilesZoomRangeMin;
  }

  public int getTilesZoomRangeMax() {
    return tilesZoomRangeMax;
  }

  /**
   * @return Latitude-Longitude pair pointing top-right corner.
   */
  public LatLng getNorthEastLatLng() {
    // Built on the first call and cached, so later calls return the same instance; the coordinates
    // have no setters here, so the cache cannot drift from them.
    if (northEastLatLng == null) {
      northEastLatLng = new LatLng(northEastLatitude, northEastLongitude);
    }
    return northEastLatLng;
  }

  /**
   * @return Latitude-Longitude pair pointing bottom-left corner.
   */
  public LatLng getSouthWestLatLng() {
    if (southWestLatLng == null) {
      southWestLatLng = new LatLng(southWestLatitude, southWestLongitude);
    }
    return southWestLatLng;
  }

  public LatLng getCenterLatLng() {
    if (centerLatLng == null) {
      // The center is the plain mean of the two corners and is cached like them. North-east (48.2,
      // 16.4) and south-west (48.0, 16.2) give (48.1, 16.3).
      double centerLatitude = (getNorthEastLatitude() + getSouthWestLatitude()) / 2;
      double centerLongitude = (getNorthEastLongitude() + getSouthWestLongitude()) / 2;
      centerLatLng = new LatLng(centerLatitude, centerLongitude);
    }
    return centerLatLng;
  }

  @Override
  public String toString() {
    // Leaves out id, server URL, zoom range and the cached points.
    return "LevelPlan{" +
        "rotationInDegrees=" + rotationInDegrees +
        ", northEastLatitude=" + northEastLatitude +
        ", northEastLongitude=" + northEastLongitude +
        ", southWestLatitude=" + southWestLatitude +
        ", southWestLongitude=" + southWestLongitude +
        ", relativeImageUrl='" + relativeImageUrl + '\'' +
        ", relativeTilesUrl='" + relativeTilesUrl + '\'' +
        '}';
  }
}
