/*
 * Decides whether the user is walking by watching the smoothed acceleration swing above and below
 * 1.0. On each update, updateExtremes follows the extreme of the current swing and stores it in
 * maxima or minima once the value moves far enough to the other side. updatePeaks then drops old
 * extremes and calls setWalking(true) only when there are enough recent extremes and they are far
 * enough apart. currentWeightedAverage, the interval and threshold constants and setWalking are
 * inherited from WalkingSensor.
 */
package com.brinovo.android.backspin.sensor.implementations;

import com.brinovo.android.backspin.common.utils.collection.CollectionUtil;
import com.brinovo.android.backspin.common.utils.collection.Finder;
import com.brinovo.android.backspin.sensor.SensorModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WalkingSensorAccelerationPeak extends WalkingSensor
{
	/**
	 * Scales the retention window: with numberOfPeaks at 4 and this factor at 0.75, extremes are
	 * kept for 3 times kAccelerationPeakMaxInterval.
	 */
	public static		double			kAccelerationPeakHistoryFactor = 0.75;

	/**
	 * Number of extreme pairs compared in updatePeaks; it also sets the minimum extreme counts and
	 * the retention window.
	 */
	public static		int				numberOfPeaks = 4;

	// Closed extremes of the recent swings, and the extreme of the swing still under way.
	private List<WeightedAverageAcceleration> maxima = new ArrayList<>();
	private List<WeightedAverageAcceleration> minima = new ArrayList<>();
	private WeightedAverageAcceleration peakMax;
	private WeightedAverageAcceleration peakMin;

	public WalkingSensorAccelerationPeak(SensorModule module)
	{
		super(module);
	}

	@Override
	protected Acceleration correctAcceleration(double x, double y, double z)
	{
		double score = x + y + z;
		// Stores 1 minus the component sum in the inherited history, while the acceleration itself
		// is passed on unchanged.
		accelerationHistory.add(1.0 - score);
		return new Acceleration(x, y, z);
	}

	@Override
	protected void onAccelerationUpdated()
	{
		final double now = (double)System.currentTimeMillis();

		// Evaluate the currently stored positive and negative peak values.
		// This decides if a peak analysis makes sense
		if (   maxima.size() == 0
			&& minima.size() == 0)
		{
			setWalking(false);
		}

		// Extremes are closed before updatePeaks runs, so an extreme that this sample finished is
		// already counted.
		updateExtremes();

		updatePeaks(now);
	}

	private void updatePeaks(final double now)
	{
		// Cleanup
		minima = CollectionUtil.where(minima, new ArrayList<WeightedAverageAcceleration>(), new Finder<WeightedAverageAcceleration>() {
			@Override
			public boolean match(WeightedAverageAcceleration item) {
				double timePassed = (now - item.timestamp);
				// Keeps only extremes whose timestamp lies within the retention window before now.
				return timePassed <= (kAccelerationPeakMaxInterval * numberOfPeaks * kAccelerationPeakHistoryFactor);
			}
		});

		maxima = CollectionUtil.where(maxima, new ArrayList<WeightedAverageAcceleration>(), new Finder<WeightedAverageAcceleration>() {
			@Override
			public boolean match(WeightedAverageAcceleration item) {
				double timePassed = (now - item.timestamp);
				return timePassed <= (kAccelerationPeakMaxInterval * numberOfPeaks * kAccelerationPeakHistoryFactor);
			}
		});

		// Analyse peak data
		if (   minima.size() > 0
			&& maxima.size() > 0)
		{
			// Ensure peaks are reasonably new
			WeightedAverageAcceleration lastMinimum = CollectionUtil.last(minima);
			// Even with enough stored extremes, a gap longer than one interval since the last
			// closed minimum or maximum means the swings have stopped.
			if ((now - lastMinimum.timestamp) > kAccelerationPeakMaxInterval)
			{
				setWalking(false);
				return;
			}

			WeightedAverageAcceleration lastMaximum = CollectionUtil.last(maxima);
			if ((now - lastMaximum.timestamp) > kAccelerationPeakMaxInterval)
			{
				setWalking(false);
				return;
			}

			// A walking user is assumed only if every pair of sorted extremes
			// differs by at least kStandardScoreWalkingThreshold.

			if (   (maxima.size() < numberOfPeaks
				&& minima.size() < numberOfPeaks)
				|| maxima.size() < (numberOfPeaks-1)
				|| minima.size() < (numberOfPeaks-1))
			{
				// Reached unless both lists hold at least numberOfPeaks-1 extremes and one of them
				// holds numberOfPeaks; with 4, counts of 3 and 4 pass, but 3 and 3 fail.
				setWalking(false);
				return;
			}

			List<WeightedAverageAcceleration> sortedMaxima = new ArrayList<>(maxima);
			// Sorts maxima from largest to smallest; the minima below are sorted from smallest to
			// largest.
			Collections.sort(sortedMaxima, new Comparator<WeightedAverageAcceleration>() {
				@Override
				public int compare(WeightedAverageAcceleration rhs, WeightedAverageAcceleration lhs) {
					return rhs.weightedAverage > lhs.weightedAverage ? -1 : (rhs.weightedAverage == lhs.weightedAverage ? 0 : 1);
				}
			});

			List<WeightedAverageAcceleration> sortedMinima = new ArrayList<>(minima);
			Collections.sort(sortedMinima, new Comparator<WeightedAverageAcceleration>() {
				@Override
				public int compare(WeightedAverageAcceleration rhs, WeightedAverageAcceleration lhs) {
					return rhs.weightedAverage < lhs.weightedAverage ? -1 : (rhs.weightedAverage == lhs.weightedAverage ? 0 : 1);
				}
			});

			boolean peakDetected = true;
			for (int i = 0; i < numberOfPeaks; ++i)
			{
				// the i-th parameter accesses the i-th major peaks
				WeightedAverageAcceleration maxHigh = sortedMaxima.get(Math.min(i, sortedMaxima.size() - 1));
				WeightedAverageAcceleration maxLow = sortedMaxima.get(Math.max(0, Math.min(numberOfPeaks-1-i, sortedMaxima.size() - 1)));

				WeightedAverageAcceleration minLow = sortedMinima.get(Math.min(i, sortedMinima.size() - 1));
				WeightedAverageAcceleration minHigh = sortedMinima.get(Math.max(0, Math.min(numberOfPeaks-1-i, sortedMinima.size() - 1)));

				double maxMeanDiff = Math.abs(maxHigh.weightedAverage - minHigh.weightedAverage);
				double minMeanDiff = Math.abs(maxLow.weightedAverage - minLow.weightedAverage);

				if (   maxMeanDiff < kStandardScoreWalkingThreshold
					|| minMeanDiff < kStandardScoreWalkingThreshold)
				{
					peakDetected = false;
					break;
				}
			}

			setWalking(peakDetected);
		}
		else
		{
			// The walker has not enough peak data he can analyse.
			// Nothing can be said about this user regarding walking vs standing.
			setWalking(false);
		}
	}

	private boolean updateExtremes()
	{
		// Only values more than half the threshold away from 1.0 count as part of a swing; for
		// example, with a threshold of 0.4, values between 0.8 and 1.2 change nothing.
		if (Math.abs(currentWeightedAverage.weightedAverage - 1.0) > (kStandardScoreWalkingThreshold * 0.5))
		{
			if (currentWeightedAverage.weightedAverage > 1.0)
			{
				// A new peak starts when none is held, when the held one is older than one
				// interval, or when the current value is higher.
				if (   peakMax == null
					|| ((peakMax.timestamp - currentWeightedAverage.timestamp) < -kAccelerationPeakMaxInterval)
					|| (peakMax.weightedAverage < currentWeightedAverage.weightedAverage))
				{
					peakMax = currentWeightedAverage;
				}

				// Rising above 1.0 ends the low swing, so its minimum is stored and cleared; the
				// else branch does the same for the maximum.
				if (peakMin != null)
				{
					minima.add(peakMin);
					peakMin = null;
				}
			}
			else
			{
				if (   peakMin == null
					|| (peakMin.timestamp - currentWeightedAverage.timestamp) < -kAccelerationPeakMaxInterval
					|| peakMin.weightedAverage > currentWeightedAverage.weightedAverage)
				{
					peakMin = currentWeightedAverage;
				}

				if (peakMax != null)
				{
					maxima.add(peakMax);
					peakMax = null;
				}
			}

			return true;
		}

		return false;
	}
}
