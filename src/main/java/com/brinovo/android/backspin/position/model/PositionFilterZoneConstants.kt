/*
 * Processing-type codes and inside/outside counts for filter zones, exposed to Java as
 * PositionFilterZoneKt.
 */
@file:JvmName("PositionFilterZoneKt")

package com.brinovo.android.backspin.position.model

val PROCESSING_TYPE_BEACON_FILTER = 0

val PROCESSING_TYPE_POSITION = 1

val kProcessingZoneInsideCount = 5

val kProcessingZoneOutsideCount = 5

val kProcessingZoneInsideCountMax = 20
