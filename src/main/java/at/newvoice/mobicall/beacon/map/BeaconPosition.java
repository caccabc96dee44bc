/*
 * Turns a colon-separated UUID:major:minor string into a map node whose name is the whole string,
 * so a LocationMap can look the beacon up by the same text. Equality compares only the three
 * parsed parts.
 */
package at.newvoice.mobicall.beacon.map;

import java.io.Serializable;

public class BeaconPosition extends Node implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String mUUID;
    private int mMajor;
    private int mMinor;

    public BeaconPosition(String value) throws Exception
    {
        // The node name is the untouched input, so two strings that parse to the same parts but
        // differ in text give equal positions with different names.
        super(value);

        // Tokens after the third are ignored, and a non-numeric major or minor makes parseInt
        // throw NumberFormatException. For example, "x:1:2:9" gives major 1 and minor 2.
        String[] tokens = value.split(":");
        if(tokens.length < 3)
        {
            throw new Exception("Not enough parameters");
        }

        mUUID = tokens[0];
        mMajor = Integer.parseInt(tokens[1]);
        mMinor = Integer.parseInt(tokens[2]);
    }

    /*
     * GETTER
     */
    public String getUUID()
    {
        return mUUID;
    }

    public int getMajor()
    {
        return mMajor;
    }

    public int getMinor()
    {
        return mMinor;
    }

    /**
     * Two positions are equal only when minor, major and UUID all match.
     */
    @Override
    public boolean equals(Object object)
    {
        if(object == null)
            return false;
        if(object == this)
            return true;
        if(!(object instanceof BeaconPosition))
            return false;

        boolean retVal = false;
        BeaconPosition position = (BeaconPosition)object;

        if(mMinor == position.getMinor() && mMajor == position.getMajor() && mUUID.equals(position.getUUID()))
            retVal = true;

        return retVal;
    }
}
