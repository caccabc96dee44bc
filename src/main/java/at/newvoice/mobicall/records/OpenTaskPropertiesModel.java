/*
 * Holds one named property value of an open task together with an integer index, all changeable
 * through setters. Because it implements Serializable and has only String and int fields,
 * instances can pass through Java serialization.
 */
package at.newvoice.mobicall.records;

import java.io.Serializable;

public class OpenTaskPropertiesModel implements Serializable {
    private String propertyName;
    private String propertyValue;
    private int index;

    public OpenTaskPropertiesModel(String propertyName, String propertyValue, int index) {
        this.propertyName = propertyName;
        this.propertyValue = propertyValue;
        this.index = index;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getPropertyValue() {
        return propertyValue;
    }

    public int getIndex() {    return index; }

    public void setPropertyName( String propertyName)
    {
        this.propertyName = propertyName;
    }

    public void setPropertyValue( String propertyValue)
    {
        this.propertyValue = propertyValue;
    }

    public void setIndex( int index)
    {
        this.index = index;
    }


}
