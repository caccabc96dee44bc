package ch.newvoice.mobicall.util;

public class BlukiiUtils {

    private BlukiiUtils() {}

    /**
     * Checks whether a beacon is supposed to be a Blukii Beacon, by checking if the combination of model and serial number is definitely a Blukii Beacon id
     * @param eddstoneNamespaceAndInstance The combination of model and serial
     * @return Boolean stating if this is very likely to be a Blukii beacon, or not
     */
    static boolean isBlukiiBeacon(String eddstoneNamespaceAndInstance) {
        // Thirteen characters are needed because the battery letter is read at index 11 (7 + 4).
        // The prefix check ignores case, so "BLUKII" also matches.
        if (eddstoneNamespaceAndInstance != null && eddstoneNamespaceAndInstance.length() >= 13) {
            String modelCode = eddstoneNamespaceAndInstance.substring(0, 6);
            return modelCode.equalsIgnoreCase("blukii");
        } else {
            return false;
        }
    }

    /**
     * Letters step by 5 percent from A=0 to T=95, and U and Z both mean 100. Any other string,
     * including lowercase letters, gives -1.
     */
    private static int getBatteryLevelForBlukii(String batteryChar) {
        switch (batteryChar) {
            case "U":
            case "Z":
                return 100;
            case "T":
                return 95;
            case "S":
                return 90;
            case "R":
                return 85;
            case "Q":
                return 80;
            case "P":
                return 75;
            case "O":
                return 70;
            case "N":
                return 65;
            case "M":
                return 60;
            case "L":
                return 55;
            case "K":
                return 50;
            case "J":
                return 45;
            case "I":
                return 40;
            case "H":
                return 35;
            case "G":
                return 30;
            case "F":
                return 25;
            case "E":
                return 20;
            case "D":
                return 15;
            case "C":
                return 10;
            case "B":
                return 5;
            case "A":
                return 0;
        }
        return -1;
    }

    /**
     * Returns -1 when the id is not a Blukii id or the letter is unknown. For example,
     * "blukii.0000P0" gives instanceId "0000P0" and letter 'P', so 75.
     */
    public static int getBatteryPercentageForBlukiiBeacon(String eddstoneNamespaceAndInstance) {
        if (!isBlukiiBeacon(eddstoneNamespaceAndInstance)) {
            return -1;
        }

        String instanceId = eddstoneNamespaceAndInstance.substring(7, 13);
        String batteryChar = instanceId.substring(4,5);

        return getBatteryLevelForBlukii(batteryChar);
    }
}
