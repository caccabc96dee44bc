/*
 * Decides from recent position fixes whether the device is moving and, if so, in which compass
 * direction. update keeps a rolling list of samples no more than 8000 time units old. It splits
 * them at 4000 units before the current time into an older and a newer group and compares the mean
 * position of each group. Distance and bearing come from MapUtil, and each result is also posted
 * to the debug visualizer.
 */
package movement;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.DoubleUtil;
import com.brinovo.android.backspin.common.utils.MapUtil;

import java.util.ArrayList;
import java.util.List;

public class MovementTracker {

    private List<Sample> samples = new ArrayList<>();

    /**
     * @return Double - if isCertainty is true and a movement is detected, the current heading;
     * null otherwise.
     */
    public Double update(long time, LatLng location, boolean isCertainty) {
        // Pruning and adding happen before the certainty check, so every call adds its sample to
        // the history. At time 10000, a sample at 1000 is dropped (9000 > 8000), one at 5000 joins
        // the older group (below 6000) and one at 7000 joins the newer group.
        prune(time);
        samples.add(new Sample(location, time));

        if (!isCertainty) {
            return null;
        }
        int window = 4000;

        double lngFirst = 0, lngSecond = 0, latFirst = 0, latSecond = 0;
        double countFirst = 0, countSecond = 0;

        for (Sample s : samples) {
            if (s.timestamp() < time - window) {
                latFirst += s.latitude();
                lngFirst += s.longitude();
                countFirst++;
            } else {
                latSecond += s.latitude();
                lngSecond += s.longitude();
                countSecond++;
            }
        }

        LatLng oldCenter = new LatLng(latFirst / countFirst, lngFirst / countFirst);
        LatLng newCenter = new LatLng(latSecond / countSecond, lngSecond / countSecond);

        final double movement = MapUtil.distanceBetweenLatLng(oldCenter, newCenter);

        // post debugging info
        Logger.DebugVisualizer.post("movement_speed", String.valueOf(DoubleUtil.round(movement, 2)));

        final double movement_threshold = 2.4;
        // Only a shift of the group centres of at least 2.4, in the units MapUtil returns, counts
        // as movement.
        if (movement >= movement_threshold) {
            double heading = MapUtil.getBearingBetweenLatLng(oldCenter, newCenter);
            // Negative bearings are shifted into the range 0 to 360; for example, -90 becomes 270.
            if (heading < 0) heading += 360;

            // post debugging info
            Logger.DebugVisualizer.post("movement_direction", String.valueOf(DoubleUtil.round(heading, 2)));
            return heading;
        } else {
            // post debugging info
            Logger.DebugVisualizer.post("movement_direction", "none");
        }
        return null;
    }

    private void prune(long nowSecs) {
        // Iterates over a copy so samples can be removed from the live list without a
        // ConcurrentModificationException.
        for (Sample s : new ArrayList<>(samples)) {
            if (nowSecs - s.timestamp() > 8_000) {
                samples.remove(s);
            }
        }
    }

    private class Sample {
        private LatLng position;
        private long time;

        public Sample(LatLng position, long time) {
            this.position = position;
            this.time = time;
        }

        public double latitude() {
            return position.getLatitude();
        }

        public double longitude() {
            return position.getLongitude();
        }

        public long timestamp() {
            return time;
        }
    }
}
