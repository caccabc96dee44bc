package smoothing;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class PositionSmoother {

    protected List<TimedPosition> history = new ArrayList<>();

    /**
     * Computes a weighted average position, based on the current position and a history of past ones.
     * @param time the time this location occurred
     * @param rawPosition the rawPosition to smooth out
     * @param historyLength the maximum number of past positions to keep
     */
    public LatLng smooth(long time, LatLng rawPosition, int historyLength) {
        // Trimming before averaging means at most historyLength past positions take part, plus the
        // raw one. With historyLength 0, history is emptied and the raw position alone comes back
        // unchanged.
        trim(historyLength);

        // calculate weighted average position
        double sum_lat = 0;
        double sum_long = 0;
        double weightsum = 0;

        Logger.Position.d("calculate weighted average over " + history.size() + " positions");

        long start = time;
        if (history.size() > 0) {
            start = history.get(0).getTimestamp();
        }

        // Index history.size() stands for the raw position, so it gets the largest factor 1.5^i.
        // With two history entries the raw position weighs 2.25 times as much as entry 0 before
        // the time factor.
        for (int i = history.size(); i >= 0; --i) {
            TimedPosition current = (i == history.size() ?
                    new TimedPosition(rawPosition,time) : history.get(i));
            // Time is counted from the oldest kept entry. The +1 keeps that entry's weight above
            // zero when its span is zero.
            double weight = (DateUtil.getTimeSpanBetweenTimestamps(start, current.getTimestamp()) + 1) * Math.pow(1.5, i);
            sum_lat += current.getPosition().getLatitude() * weight;
            sum_long += current.getPosition().getLongitude() * weight;
            weightsum += weight;
        }

        LatLng smoothedPosition = new LatLng(sum_lat / weightsum, sum_long / weightsum);
        // The smoothed result is stored, not rawPosition, so later averages build on earlier
        // smoothed output.
        history.add(new TimedPosition(smoothedPosition, time));
        return smoothedPosition;
    }

    private void trim(int maxSize) {
        while (history.size() > maxSize) {
            history.remove(0);
        }
    }
}
