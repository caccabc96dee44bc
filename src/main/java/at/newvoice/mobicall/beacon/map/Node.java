package at.newvoice.mobicall.beacon.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * basic class of our node system. Every Node needs a (unique) name. The name is used
 * in the LocationMap to identify them.
 * Further, every node has a list with it's neighbours.
 */

public abstract class Node implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Duplicates are allowed. contains() uses equals, so for BeaconPosition a different object
     * with the same uuid, major and minor also counts as a neighbour.
     */
    private List<Node> mNeighbours = new ArrayList<>();
    private String mName;

    /**
     * The name is the LocationMap key, so a node with a duplicate name replaces the earlier one
     * there.
     */
    public Node(String name)
    {
        mName = name;
    }

    public void addNeighbour(Node neighbour)
    {
        mNeighbours.add(neighbour);
    }

    public boolean isNeighbour(Node position)
    {
        return mNeighbours.contains(position);
    }

    /*
     * GETTER
     */

    public String getName()
    {
        return mName;
    }
}
