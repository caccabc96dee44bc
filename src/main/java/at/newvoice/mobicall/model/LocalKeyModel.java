/*
 * Pairs a key string with a type code. The type code is taken from the DATA_TYPE constants.
 */
package at.newvoice.mobicall.model;

public class LocalKeyModel {

    private final String localKey;
    private final int dataType;

    public static final int DATA_TYPE_INT = 1;
    public static final int DATA_TYPE_BOOLEAN = 2;
    public static final int DATA_TYPE_STRING = 3;

    /**
     * dataType is stored unchecked, so values other than 1, 2 or 3 are accepted.
     */
    public LocalKeyModel(String localKey, int dataType) {
        this.localKey = localKey;
        this.dataType = dataType;
    }

    public String getLocalKey() {
        return this.localKey;
    }
    public int getDataType() {
        return this.dataType;
    }

}
