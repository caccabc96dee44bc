package thrall;

import com.brinovo.android.backspin.common.log.Logger;
import com.brinovo.android.backspin.common.model.navigation.Barrier;
import com.brinovo.android.backspin.common.model.navigation.Region;
import com.brinovo.android.backspin.common.model.position.IndoorLocation;
import com.brinovo.android.backspin.common.model.position.LatLng;
import com.brinovo.android.backspin.common.utils.navigation.BarrierDetector;
import com.brinovo.android.backspin.common.utils.navigation.RegionFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class does filtering on the calculated position. It is able to filter position jumps
 * via a barrier/wall penalty system.
 * 
 *
 */
public class PositionFilter {

    private IndoorLocation lastLocation;
    private Region lastRegion;
    /**
     * needed for getting the current region from a list of available regions.
     */
    private RegionFinder regionFinder = new RegionFinder();
    
    private Map<Barrier,Integer> barrierCounters = new HashMap<Barrier,Integer>();
    private int movementCount = 0;
    
    private void updateBarriers(List<Barrier> foundBarriers) {
        for(Barrier b : foundBarriers) {
            incrementBarrier(b);
        }
        //remaining barriers in the counters map haven't been detected, so we de-increment their counter
        for(Barrier remainingBarrier : new HashSet<Barrier>(barrierCounters.keySet())) {
            if(!foundBarriers.contains(remainingBarrier)) {
                decrementBarrier(remainingBarrier);
            }
        }
        //debug
        if(barrierCounters.size()>0) {
            Logger.Position.v("updated barrier counters - "+barrierCounters.size()+" still in map");
        }
    }

    /**
     * This is done to make it impossible to jump over an area that is marked with a wall. 
     * For example: Walking from left outside to right outside through a building with beacons placed within the building. 
     * In some sections of the building, the signals are very far away (due to the absence of beacons in that place) 
     * and some random values will occasionally make it look like we walked over the wall - that is to be avoided.
     * 
     * @param regions the whole region hierarchy of floor plans.
     * @param unfiltered last position calculated.
     * @param level the level of the calculated position.
     * @return The filtered position
     */
    public LatLng filter(List<Region> regions, LatLng unfiltered, int level) {
        
        // A position outside every region is returned as is and leaves the filter state untouched.
        Region r = regionFinder.find(regions, unfiltered, level);
        if(r==null) {
            return unfiltered;
        }
        LatLng toSet = unfiltered;
        //if on the same level, we make checks - else we leave this up to the application
        if(lastLocation!=null && lastLocation.getLevel()==level) {
            // The number of consecutive same-level updates drives the detection strength in
            // allBarriersBreached.
            movementCount++;
            List<Barrier> barriers = barriersFor(r);
            BarrierDetector barrierDetector = new BarrierDetector(barriers);

            List<Barrier> foundBarriers = barrierDetector.detectBarriersBetween(unfiltered, lastLocation.getLatLng());
            Logger.Position.d("detected "+foundBarriers.size()+" barriers between the old and the new position");
            // This must run before allBarriersBreached, which unboxes each found barrier's
            // counter. Incrementing here makes sure each one has a positive entry.
            updateBarriers(foundBarriers);
            if(foundBarriers.size()>0) {
                if(allBarriersBreached(foundBarriers)) {
                    Logger.Position.d("barrier(s) breached - latest position will be accepted");
                } else {
                    Logger.Position.d("barrier(s) not breached - latest position will be blocked");
                    // A blocked jump keeps the old point, so the next check is still measured from
                    // it.
                    toSet = lastLocation.getLatLng();
                }
            }
        } else {
            // The first call or a level change starts counting from zero with no barrier history.
            movementCount = 0;
            barrierCounters.clear();
        }
        lastLocation = new IndoorLocation(toSet,level);
        lastRegion = r;
        return lastLocation.getLatLng(); 
    }
    
    /**
     * when a barrier is detected, its counter is incremented by the below value. when the counter exceeds the barrier strength (as a 0-100% share of the detection strength), the barrier is deemed breached
     */
    private void incrementBarrier(Barrier barrier) {
        adjustBarrier(barrier,5);
    }
    
    private boolean allBarriersBreached(List<Barrier> foundBarriers) {
        
        //we don't used the x value from the latest point coordinate, we derive our detection strength from the number of movements
        float x = movementCount * 4.0f;
        if(x > 100) {
            x = 100;
        }
        
        for(Barrier b : foundBarriers) {
            Integer counterValue = barrierCounters.get(b);
            // A barrier of strength 50 at x = 40 gives w = 20, so its counter must exceed 20. That
            // takes five straight detections.
            float w = x*(((float)b.getStrength())/100f);
            
            Logger.Position.v("barrier "+b.getId()+": "+counterValue+"/"+(int)w);
            if(counterValue<=w) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * This de-increases a barriers counter - there may be "false positives", we clear them quickly by calling this
     */
    private void decrementBarrier(Barrier barrier) {
        // Decrements are twice the +5 increment, so a barrier that stops being detected fades
        // fast.
        adjustBarrier(barrier, -10);
    }
    
    private void adjustBarrier(Barrier barrier, int adjustment) {
        Integer counterValue = barrierCounters.get(barrier);
        if(counterValue==null) {
            counterValue = 0;
        }
        counterValue += adjustment;
        // Counters are capped at 100. Those at or below zero are removed, so the map holds only
        // positive counts.
        if(counterValue>100) {
             counterValue=100;
        }
        if(counterValue<=0) {
            barrierCounters.remove(barrier);
        } else {
            barrierCounters.put(barrier, counterValue);
        }
        Logger.Position.v("changed barrier "+barrier.getId()+" counter to "+counterValue);
    }
    
    private List<Barrier> barriersFor(Region r) {
        List<Barrier> barriers = new LinkedList<Barrier>();
        barriers.addAll(r.getBarriers());
        // When the region changed, the previous region's walls also count. lastRegion is always
        // set whenever lastLocation is.
        if(!r.equals(lastRegion)) {
            barriers.addAll(lastRegion.getBarriers());
        }
        List<Barrier> barriersForDetection = new LinkedList<Barrier>();
        for(Barrier b : barriers) {
            // Barriers with zero strength are never checked.
            if(b.getStrength()>0) {
                barriersForDetection.add(b);
            }
        }
        return barriersForDetection;
    }
}
