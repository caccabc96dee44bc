/*
 * Throttles indoor position publishing to every positionPublishInterval-th call, except that a
 * level change publishes at once.
 */
package calsator

import com.brinovo.android.backspin.common.model.position.IndoorLocation

class PositionPublishFilter {
  private var counter: Int = 0
  private var lastLocation: IndoorLocation? = null

  fun shouldPublish(
    location: IndoorLocation,
    positionPublishInterval: Int
  ): Boolean {
    counter++

    if (lastLocation != null && location.level != lastLocation!!.level) {
      counter = 0
      lastLocation = location
      return true
    }

    if (counter < positionPublishInterval) {
      return false
    }

    counter = 0

    lastLocation = location

    return true
  }
}
