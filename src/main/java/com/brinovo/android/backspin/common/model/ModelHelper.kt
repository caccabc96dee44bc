package com.brinovo.android.backspin.common.model

/**
 * Constant type of all JPG images used.
 */
const val IMAGE_TYPE_JPG = "jpg"

/**
 * Constant type of all PNG images used.
 */
const val IMAGE_TYPE_PNG = "png"

/**
 * Default modified at date.
 */
const val DEFAULT_MODIFIED_AT = "1970-01-01T00:00:00"

/**
 * Builds the url to query an image.
 *
 * @param serverUrl           Base url of the backspin server
 * @param relativeUrl         URL of the binary part of the resource
 * @param largestDimensionInPixel Maximum width or height of the image in pixel.
 * @param type                Type of the image is one of the [IMAGE_TYPE_JPG], [IMAGE_TYPE_PNG]
 * @return Url to fetch the image
 */
fun buildImageUrl(serverUrl: String,
                  relativeUrl: String,
                  largestDimensionInPixel: Int,
                  type: String): String {
    // Neither part is URL-encoded; relativeUrl "img/7", size 200 and "png" give
    // ".../backspin-backend/img/7?largestDimensionInPixel=200&type=png".
    return "${buildUrl(serverUrl, relativeUrl)}?largestDimensionInPixel=$largestDimensionInPixel&type=$type"
}

/**
 * Builds the url to query a map tile.
 *
 * @param serverUrl Base url of the backspin server
 * @param relativeUrl URL of the binary part of the resource
 * @param x                   Integer tile-number in X direction.
 * @param y                   Integer tile-number in Y direction.
 * @param zoomLevel           Integer value identifying the requested zoom-level.
 * @return Url to fetch the map tile
 */
fun buildTilesUrl(serverUrl: String, relativeUrl: String, x: Int, y: Int, zoomLevel: Int): String {
    // With x 3, y 5 and zoom 2 this appends "?xCoordinate=3&yCoordinate=5&zoomLevel=2".
    return "${buildUrl(serverUrl, relativeUrl)}?xCoordinate=$x&yCoordinate=$y&zoomLevel=$zoomLevel"
}

/**
 * Builds the url of a resource on the backspin server.
 *
 * @param serverUrl Base url of the backspin server
 * @param relativeUrl URL of the binary part of the resource
 * @return Url to fetch the resource
 */
fun buildUrl(serverUrl: String, relativeUrl: String): String {
    // Parts are joined as they are, so a serverUrl ending in "/" gives a double slash.
    return "$serverUrl/backspin-backend/$relativeUrl"
}
