package com.brinovo.android.backspin.api.sensor;

import android.hardware.SensorManager;
import android.support.annotation.NonNull;

import com.brinovo.android.backspin.common.config.GlobalConfig;

/**
 * Configuration class for tweaking parameters related to the adjustment of sensors.
 */
@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class SensorConfig {
	// Shared global configuration. Only the floor height is read from and written to it; every
	// other value in this class is a constant.
	@NonNull private GlobalConfig config;

	// The config is held by reference, so setAltitudeFloorHeight changes what every holder of the
	// same GlobalConfig sees.
	public SensorConfig(@NonNull GlobalConfig config) {
		this.config = config;
	}

	/**
	 * Gets the assumed altitude difference of one floor, above or below the ground floor.
	 * This value is used in conjunction with sea level pressure and the local barometric
	 * pressure to calculate an approximate floor level.
	 *
	 * @return The configured assumed altitude difference with respect to the ground floor.
	 */
	public float getAltitudeFloorHeight() {
		// Read on every call, so a change made through the GlobalConfig elsewhere shows up here
		// too.
		return (float)config.getLevelHeight().getValue();
	}

	/**
	 * Gets the duration (in milliseconds) an altitude value is taken into account,
	 * if no new value has been fired in this period.
	 *
	 * @return The maximum value age in milliseconds.
	 */
	public int getAltitudeMaxValueAgeMs() {
		// Fixed at 30 seconds. setAltitudeMaxValueAgeMs does not change it.
		return 30_000;
	}

	/**
	 * Gets the mean sea level pressure in hPa.
	 *
	 * @return The mean sea level pressure.
	 */
	public float getAltitudePressureSeaLevel() {
		// Android's standard atmosphere of 1013.25 hPa. setAltitudePressureSeaLevel does not
		// change it.
		return SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
	}

	/**
	 * Gets the low pass filter alpha of accelerometer intensity.
	 *
	 * @return The low pass filter alpha.
	 */
	public float getMovementLowPassFilterAlpha() {
		return 0.9f;
	}

	/**
	 * Gets the time window in which a signum change can occur.
	 * If the time between the last saved peak and the next one is longer,
	 * the peak is not counted.
	 *
	 * @return The time window in milliseconds.
	 */
	public int getMovementMaxMsTimeBetweenSignumChange() {
		// A gap between peaks longer than 1.5 seconds means the peak is not counted.
		return 1_500;
	}

	/**
	 * Gets the minimum number of peaks for the accelerometer data that must fulfill
	 * the time window conditions, so that a <i>moving</i> notification is launched.
	 *
	 * @return The number of peaks.
	 */
	public int getMovementNumberOfCorrectPeaksRequired() {
		// Fixed. setMovementNumberOfCorrectPeaksRequired ignores its argument.
		return 3;
	}

	/**
	 * Gets the factor between weak peaks and intensive peaks.
	 *
	 * @return The peak factor.
	 */
	public int getMovementPeakFactor() {
		return 10;
	}

	/**
	 * Gets the threshold of accelerometer data for detecting a new peak.
	 *
	 * @return The threshold.
	 */
	public float getMovementThreshold() {
		return 0.6f;
	}

	/**
	 * Gets the time where a <i>moving</i> notification is launched,
	 * after a correct peak/signumChange was measured.
	 *
	 * @return The end of movement offset.
	 */
	public int getMovementTimeWithoutCorrectPeakTillStop() {
		// 0.75 seconds, which is half of the 1.5 second signum change window.
		return 750;
	}

	/**
	 * Gets the low pass filter alpha of compass intensity.
	 *
	 * @return The low pass filter alpha.
	 */
	public float getOrientationLowPassFilterAlpha() {
		return 0.8f;
	}

	/**
	 * Sets the assumed altitude difference of one floor, above or below the ground floor.
	 * This value is used in conjunction with sea level pressure and the local barometric
	 * pressure to calculate an approximate floor level.
	 *
	 * @param height the altitude difference of one floor.
	 * @return SensorConfig with modified altitude floor height.
	 */
	@NonNull
	public SensorConfig setAltitudeFloorHeight(float height) {
		// Writes through to the shared GlobalConfig rather than to a value held in this class.
		config.getLevelHeight().setValue(height);
		// Returns this so setters can be chained.
		return this;
	}

	/**
	 * Has no effect; the maximum altitude value age is fixed.
	 *
	 * @param ms the maximum age in milliseconds.
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setAltitudeMaxValueAgeMs(int ms) {
		// The argument is ignored, and getAltitudeMaxValueAgeMs still returns 30_000.
		return this;
	}

	/**
	 * Has no effect; the mean sea level pressure is fixed.
	 *
	 * @param pascal the mean pressure at sea level in hPa.
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setAltitudePressureSeaLevel(float pascal) {
		return this;
	}

	/**
	 * Has no effect; the movement low pass filter alpha is fixed.
	 *
	 * @param alpha the filter's alpha value.
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setMovementLowPassFilterAlpha(float alpha) {
		return this;
	}

	/**
	 * Has no effect; the signum change time window is fixed.
	 *
	 * @param ms the time window
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setMovementMaxMsTimeBetweenSignumChange(int ms) {
		return this;
	}

	/**
	 * Has no effect; the number of required peaks is fixed.
	 *
	 * @param numberOfPeaks the number of peaks
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	public SensorConfig setMovementNumberOfCorrectPeaksRequired(int numberOfPeaks) {
		return this;
	}

	/**
	 * Has no effect; the peak factor is fixed.
	 *
	 * @param factor the factor of weak peaks to intensive peaks
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setMovementPeakFactor(int factor) {
		return this;
	}

	/**
	 * Has no effect; the movement threshold is fixed.
	 *
	 * @param threshold the new threshold.
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setMovementThreshold(float threshold) {
		return this;
	}

	/**
	 * Has no effect; the movement time offset is fixed.
	 *
	 * @param ms time offset.
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setMovementTimeWithoutCorrectPeakTillStop(int ms) {
		return this;
	}

	/**
	 * Has no effect; the orientation low pass filter alpha is fixed.
	 *
	 * @param alpha the filter's alpha value.
	 * @return This SensorConfig, unchanged.
	 */
	@NonNull
	@Deprecated
	public SensorConfig setOrientationLowPassFilterAlpha(float alpha) {
		return this;
	}
}
