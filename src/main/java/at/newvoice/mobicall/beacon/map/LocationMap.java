package at.newvoice.mobicall.beacon.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationMap implements Serializable 
{
    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps insertion order, which createFromJSON relies on to turn edge indices
     * into nodes. Adding a second node with the same name replaces the first but keeps its
     * original slot.
     */
    private Map<String, Node> mNodes = new LinkedHashMap<String, Node>();
    
    // we don't want to iterate over the positions list every time.
    private int mNumPaths = 0;
    
    public LocationMap()
    {

    }

    public void addPosition(Node position)
    {
        mNodes.put(position.getName(), position);
    }
    
    /**
     * Adding the same pair twice adds duplicate neighbour entries and counts two paths.
     */
    public void addPath(Node position1, Node position2)
    {
        position1.addNeighbour(position2);
        position2.addNeighbour(position1);
        // counted once for both directions
        mNumPaths++;
    }
    
    /**
     * Only direct neighbours count, with no multi-hop search. Once any path exists, a node without
     * paths cannot be reached at all.
     */
    public boolean canWalk(Node start, Node destination)
    {		
        // If we have no paths, everything is walkable
        if(mNumPaths == 0)
            return true;
        else
        {
            // check if destination is in start's neighbour list
            return start.isNeighbour(destination);
        }
    }

    public Collection<Node> getNodes()
    {
        return mNodes.values();
    }

    public int size()
    {
        return mNodes.size();
    }
    
    public int getNumPaths()
    {
        return mNumPaths;
    }

    public Node getPositionFromString(String stringPosition) 
    {
        return mNodes.get(stringPosition);
    }

    /**
     * Expects {"vertices": ["uuid:major:minor", ...], "edges": [[i, j], ...]}. The old contents
     * are dropped first, so a parse failure leaves a partially filled map.
     */
    public void createFromJSON(String data) throws Exception 
    {
        mNodes = new LinkedHashMap<String, Node>();
        mNumPaths = 0;
        JSONObject jsonData = new JSONObject(data);

        // Read vertices
        JSONArray vertices = jsonData.getJSONArray("vertices");
        for(int i = 0; i < vertices.length(); i++)
        {
            BeaconPosition newPosition = new BeaconPosition(vertices.getString(i));
            this.addPosition(newPosition);
        }

        // Edges refer to the vertices by their index in insertion order
        ArrayList<Node> list = new ArrayList<>(this.getNodes());

        // Read edges
        JSONArray edges = jsonData.getJSONArray("edges");
        for(int i = 0; i < edges.length(); i++)
        {
            JSONArray connection = edges.getJSONArray(i);
            // Indices are 0-based into the deduplicated node list. If the third of three vertices
            // repeats the first, only two nodes remain and index 2 throws
            // IndexOutOfBoundsException.
            Node position1 = list.get(connection.getInt(0));
            Node position2 = list.get(connection.getInt(1));
            this.addPath(position1, position2);
        }
    }
}
