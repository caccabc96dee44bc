package floor;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.utils.DateUtil;
import com.brinovo.android.backspin.common.utils.collection.CollectionUtil;
import com.brinovo.android.backspin.scan.model.BeaconScanResult;
import positioning.PositionParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Estimates the floor a user is on using average RSSI values of the strongest beacons
 */
public class FloorEstimator {
    
    /**
     * The current floor or null if no current floor is set
     */
    protected Integer currentFloor;
    
    /**
     * The timestamp of the last floor estimation
     * The current floor and the timestamp of the last floor estimation are used to
     * verify floor changes (see {@link #differsFromCurrent(Integer, Map)})
     */
    protected long lastTimestamp;
    
    /**
     * Sorting must come before selection, because computeAverages reads the first three entries of
     * each list as the strongest. Both fields are overwritten on every call. A null result clears
     * currentFloor, so the next call accepts any floor.
     */
    public Integer estimateFloor(PositionParameters aovPosition) {
        Map<Integer, List<BeaconScanResult>> results = groupByFloor(aovPosition.getScanResults());
        sortByRssi(results);
        currentFloor = selectFloor(results);
        // isAcceptable compares this snapshot time against the current time to decide whether a
        // floor change falls within the 4000 ms window.
        lastTimestamp = aovPosition.getTimestamp();
        return currentFloor;
    }
    
    /**
     * Sorts all BeaconScanResults according to {@link BeaconScanResult#ESTIMATED_RSSI_COMPARATOR_DESCENDING}
     * @param results Map containing the floor ids grouped with the BeaconScanResult
     */
    protected void sortByRssi(Map<Integer, List<BeaconScanResult>> results) {
        for (List<BeaconScanResult> beaconResults : results.values()) {
            Collections.sort(beaconResults, BeaconScanResult.ESTIMATED_RSSI_COMPARATOR_DESCENDING);
        }
    }
    
    /**
     * Checks if the average RSSI of the specified floor differs from that of {@link #currentFloor} by at least 5
     * @param floor the floor that should be checked
     * @param averages the average RSSI values of each floor (see {@link #computeAverages(Map, List)})  
     * @return true if the averages differ by at least 5, else false
     */
    protected boolean differsFromCurrent(Integer floor, Map<Integer, Double> averages) {
        //Difference between average rssi of the specified floor and the current floor
        return Math.abs(averages.get(floor) - averages.get(currentFloor)) >= 5;
    }

    /**
     * Create a Map where floor ids are linked to their respective BeaconScanResults
     * @param beaconScanResults the BeaconScanResult list
     * @return a Map where all BeaconScanResult are linked to the respective floor id
     */
    protected Map<Integer, List<BeaconScanResult>> groupByFloor(List<BeaconScanResult> beaconScanResults) {
        Map<Integer, List<BeaconScanResult>> results = new HashMap<>();
        
        for (BeaconScanResult beaconScanResult : beaconScanResults) {
            List<BeaconScanResult> currentList = results.get(beaconScanResult.getBeacon().getLevelNumber());
            if (currentList == null) {
                // A list is only created when a beacon for that level exists. So every list in the
                // map is non-empty, which computeAverages relies on for get(0).
                currentList = new LinkedList<>();
                results.put(beaconScanResult.getBeacon().getLevelNumber(), currentList);
            }
            currentList.add(beaconScanResult);
        }
        return results;
    }
    
    /**
     * Calculates the floor the user is most likely on
     * @param results a map where all BeaconScanResult are linked to the respective floor id
     * @return The most likely floor id, or null if no floor was found
     */
    protected Integer selectFloor(Map<Integer, List<BeaconScanResult>> results) {
        List<Integer> floorsWithThreeBeacons = new LinkedList<>();
        // computeAverages fills floorsWithThreeBeacons as a side effect, so the list must start
        // empty.
        Map<Integer, Double> averages = computeAverages(results, floorsWithThreeBeacons);
        Logger.Position.v("there are " + floorsWithThreeBeacons.size() + " floors with 3 or more beacons");
        
        // An empty scan gives empty results and averages, so pickFloorByMax returns null.
        if (floorsWithThreeBeacons.size() > 0) {
            return pickFloorFromCandidates(results, floorsWithThreeBeacons, averages);
        } else {
            return pickFloorByMax(results, averages);
        }
    }
    
    /**
     * Calculates the floor the user is most likely on when at least one floor has three or more beacons.
     * If only one such floor exists it is returned, otherwise the acceptable floor with the highest average is chosen.
     * @param results a map where all BeaconScanResult are linked to the respective floor id
     * @param candidates a list of floors having three or more beacons in results
     * @param averages a map containing the averages of each floor
     * @return The most likely floor id, or null if no floor was found
     */
    protected Integer pickFloorFromCandidates(Map<Integer, List<BeaconScanResult>> results, List<Integer> candidates, Map<Integer, Double> averages) {
        String avrgs = "";
        // This is the lowest finite double, so any average beats it. Double.MIN_VALUE would be the
        // smallest positive value instead.
        Double maxAverage = -Double.MAX_VALUE;
        Integer floor = null;
        
        // A single candidate is returned without isAcceptable, so the 4000 ms rule does not apply
        // to it.
        if (candidates.size() == 1) {
            Logger.Position.v("only one floor with 3 or more beacons was found");
            floor = candidates.get(0);
        } else {
            
            for (Map.Entry<Integer, Double> e : averages.entrySet()) {
                avrgs += "floor " + e.getKey() + ": " + e.getValue() + "\n"; 
            }
            Logger.Position.v(avrgs);
            
            // This iterates over every floor in averages, including those with fewer than three
            // beacons, whose value is one raw RSSI. Strict > keeps the first of equal values in
            // HashMap order.
            for (Map.Entry<Integer, Double> e : averages.entrySet()) {
                if (e.getValue() > maxAverage && isAcceptable(e.getKey(), results, averages)) {
                    maxAverage = e.getValue();
                    floor = e.getKey();
                }
            }
        }
        
        return floor;
    }
    
    /**
     * Calculates the floor the user is most likely on by only considering the maximum raw RSSI value
     * 
     * Used when no floor has three or more beacons available
     * @param results a map where all BeaconScanResult are linked to the respective floor id
     * @param averages the average of each floor
     * @return The most likely floor id, or null if no floor was found
     */
    protected Integer pickFloorByMax(Map<Integer, List<BeaconScanResult>> results, Map<Integer, Double> averages) {
        Double currentRawMax = -Double.MAX_VALUE;
        Integer floor = null;
        String avrgs = "";
        for (Map.Entry<Integer, Double> e : averages.entrySet()) {
            avrgs += "floor " + e.getKey() + ": " + e.getValue() + "\n";
        }
        Logger.Position.v(avrgs);
        
        // The lists are sorted descending, but every reading is visited. The floor holding the
        // strongest reading among acceptable floors wins.
        for (Map.Entry<Integer, List<BeaconScanResult>> e : results.entrySet()) {
            for (BeaconScanResult currentScanResult : e.getValue()) {
                if (currentScanResult.getEstimatedRssi() > currentRawMax &&  isAcceptable(e.getKey(), results, averages)) {
                    currentRawMax = (double) currentScanResult.getEstimatedRssi();
                    floor = e.getKey();
                }
            }
        }
        return floor;
    }
    
    /**
     * Calculates an average representing likeliness that the user is on one floor
     * The result is built by using the three maximum RSSI values available
     * @param results a map where all BeaconScanResult are linked to the respective floor id
     * @param floorsWithThreeBeacons is filled with all floors having at least three beacons
     * @return a Map containing for each floor the average of its three strongest RSSI values,
     *         or its strongest RSSI value if it has fewer than three beacons
     */
    protected Map<Integer, Double> computeAverages(Map<Integer, List<BeaconScanResult>> results, List<Integer> floorsWithThreeBeacons) {
        Map<Integer, Double> averages = new HashMap<>();
        for (Integer floor : results.keySet()) {
            if (results.get(floor).size() >= 3) {
                floorsWithThreeBeacons.add(floor);
                // Indices 0 to 2 are the three strongest after sortByRssi. For example, -60, -65
                // and -70 give -65.0.
                averages.put(floor, CollectionUtil.average(results.get(floor).get(0).getEstimatedRssi(), 
                                                           results.get(floor).get(1).getEstimatedRssi(),
                                                           results.get(floor).get(2).getEstimatedRssi()));
            } else {
                // With one or two beacons only the strongest reading counts. For example, -62 and
                // -80 give -62.0.
                averages.put(floor, (double) results.get(floor).get(0).getEstimatedRssi());
            }
        }
        return averages;
    }
    
    /**
     * Verifies if a floor estimation is acceptable by checking if the specified floor id is the currentFloor and 
     * some other checks (see {@link #hasEnoughBeacons(Integer, Map)} and {@link #differsFromCurrent(Integer, Map)}).
     *
     * @param floor the estimated floor that should be verified
     * @param results a map where all BeaconScanResult are linked to the respective floor id
     * @param averages the average RSSI values of each floor
     * @return true if the estimation is acceptable, else false.
     */
    protected boolean isAcceptable(Integer floor, Map<Integer, List<BeaconScanResult>> results, Map<Integer, Double> averages) {
        // A change is accepted without checks when there is no current floor, the floor is
        // unchanged, or the current floor is missing from this scan.
        if (currentFloor == null || currentFloor.equals(floor) || !averages.containsKey(currentFloor)) {
            return true;
        }
        
        //within 4 seconds of the last estimation, a change needs a clear RSSI difference
        //unless the new floor has three or more beacons and the current floor fewer
        if (!hasEnoughBeacons(floor, results) && DateUtil.getTimeSpanBetweenTimestampAndNow(lastTimestamp) <= 4000) {
            // averages holds both floors here, because the early return covers a missing
            // currentFloor. For example, -70 against -76 differs by 6 and is accepted; -70 against
            // -73 is rejected.
            return differsFromCurrent(floor, averages);
        }
        
        // Reached after 4000 ms since the last estimation, or when hasEnoughBeacons holds.
        return true;
    }
    
    /**
     * Checks if a floor has at least three beacons and the current floor below three.
     * @param floor the floor that should be checked
     * @param results a map where all BeaconScanResult are linked to the respective floor id
     * @return true if floor has at least three beacons and currentFloor below three. Else false if not.
     */
    protected boolean hasEnoughBeacons(Integer floor, Map<Integer, List<BeaconScanResult>> results) {
        // results.get(currentFloor) is non-null here, because averages and results share keys and
        // isAcceptable returned early when currentFloor was absent.
        return results.get(floor).size() >= 3 && results.get(currentFloor).size() < 3;
    }
}
