/*
 * Builds a Beacon from one Android BLE scan result. The scan record bytes become an upper-case hex
 * string, which readAdvertisingData splits into length-type-content chunks. Each fill-in method
 * then searches those chunks for one format: iBeacon identity in manufacturer data (type FF),
 * Eddystone telemetry and UID frames in service data (type 16) with an AAFE entry in a type 03
 * chunk, and the device name (08 or 09) with battery decoding for names that pass isBlukiiName.
 * The RSSI is recorded before any parsing, and any exception is logged, so the caller always gets
 * a beacon, even a partly filled one.
 */
package at.newvoice.mobicall.beacon;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import java.util.ArrayList;

/**
 * Parses beacon data from beacon's advertising packet.
 **/
public class BeaconParser {

    public static Beacon parse(ScanResult scanResult) {
        BluetoothDevice device = scanResult.getDevice();
        // The scan time is the wall-clock time of parsing, not a timestamp taken from the
        // ScanResult.
        Beacon beacon = new Beacon(device.getAddress(), System.currentTimeMillis());
        try {
            ScanRecord scanRecord = scanResult.getScanRecord();
            // at least one RSSI value
            beacon.addRssiMeasurement(scanResult.getRssi());
            // ScanRecord.getTxPowerLevel returns Integer.MIN_VALUE when the record has no TX power
            // field, and in that case txPower stays null.
            if (scanRecord.getTxPowerLevel() > Integer.MIN_VALUE) {
                beacon.txPower = scanRecord.getTxPowerLevel();
            }
            ArrayList<AdvertisingDataChunk> advertising = readAdvertisingData(getFullAdvertisementString(scanRecord));
            fillInIBeaconData(beacon, extractManufacturerDataChunk(advertising));
            fillInEddystoneTelemetry(beacon, advertising);
            // This runs after the scan-record TX power is read, so a UID frame's calibrated power
            // overwrites it.
            fillInEddystoneUid(beacon, advertising);

            // patch blukii beacon
            fillInBlukiiBeacon(beacon, advertising);

        } catch (Exception e) {
            // A failure in one fill-in step, such as an index or number-format error on a short
            // chunk, skips the steps after it but keeps the fields already set.
            Log.e("MCALL", "Exception when extracting data :", e);
        }
        return beacon;
    }

    private static void fillInBlukiiBeacon(Beacon beacon, ArrayList<AdvertisingDataChunk> advertising) {
        AdvertisingDataChunk nameChunk = null;

        // This loop keeps the last short-name chunk (08). The next loop then replaces it with the
        // last full-name chunk (09), whatever their order in the packet.
        for (AdvertisingDataChunk chunk : advertising) {
            if (chunk.type.equals("08")) {
                nameChunk = chunk;
            }
        }
        for (AdvertisingDataChunk chunk : advertising) {
            if (chunk.type.equals("09")) {
                nameChunk = chunk; // prioritize full name over short name
            }
        }

        if (nameChunk == null) {
            return;
        }

        String name = decodeHex(nameChunk.content);
        if (name == null) {
            Log.e("MCALL", "Implausible name length of data: " + nameChunk.content);
            return;
        }

        // The name is set for every device that has a name chunk; only the battery decoding below
        // is limited to isBlukiiName matches.
        beacon.name = name;

        if (!isBlukiiName(beacon.name)) {
            return;
        }

        if (name.length() < 13) {
            Log.e("MCALL", "Blukii beacon name $name is too short. No battery percentage read");
            return;
        }
        // The block is name characters 7 to 12, and its character 4 is name character 11. For
        // example, a 'K' at name index 11 gives 50%.
        Integer batteryPercentage = extractBlukiiBatteryPercentage(name.substring(7, 13));
        if (batteryPercentage != null) {
            beacon.setBatteryPercentage(batteryPercentage, System.currentTimeMillis());
        }
    }

    /**
     * Letters A to U map to 0..100 in steps of 5, that is (letter - 'A') * 5; for example 'K'
     * gives 10 * 5 = 50. Any other character, including lower case, gives null, and the percentage
     * stays unknown.
     */
    private static Integer extractBlukiiBatteryPercentage(String block) {
        char percentageChar = block.charAt(4);
        switch (percentageChar) {
            case 'A':
                return 0;
            case 'B':
                return 5;
            case 'C':
                return 10;
            case 'D':
                return 15;
            case 'E':
                return 20;
            case 'F':
                return 25;
            case 'G':
                return 30;
            case 'H':
                return 35;
            case 'I':
                return 40;
            case 'J':
                return 45;
            case 'K':
                return 50;
            case 'L':
                return 55;
            case 'M':
                return 60;
            case 'N':
                return 65;
            case 'O':
                return 70;
            case 'P':
                return 75;
            case 'Q':
                return 80;
            case 'R':
                return 85;
            case 'S':
                return 90;
            case 'T':
                return 95;
            case 'U':
                return 100;
            default:
                Log.e("MCALL", "Unexpected battery char: " + percentageChar + ". No battery percentage available.");
                return null;
        }
    }

    private static boolean isBlukiiName(String name) {
        // The comparison ignores case because the name is lower-cased first.
        return name.toLowerCase().startsWith("blukii");
    }

    private static void fillInEddystoneTelemetry(Beacon beacon, ArrayList<AdvertisingDataChunk> advertising) {
        AdvertisingDataChunk serviceDataChunk = null;
        AdvertisingDataChunk eddystoneChunk = null;
        // The last matching chunk of each kind wins. The service-data chunk must start with AAFE
        // and hold at least 16 hex characters before substring is used on it.
        for (AdvertisingDataChunk chunk : advertising) {
            if (chunk.type.equals("03") && chunk.content.contains("AAFE")) {
                serviceDataChunk = chunk;
            }
            if (chunk.type.equals("16") && chunk.content.length() >= 16 && chunk.content.startsWith("AAFE")) {
                eddystoneChunk = chunk;
            }
        }
        if (serviceDataChunk == null || eddystoneChunk == null) {
            // not available
            return;
        }
        // Cutting off the 4 hex characters of AAFE leaves the frame type first. Type 20 is
        // telemetry with this layout: chars 4-8 battery voltage, 8-12 temperature, 12-20
        // advertisement count, 20-28 time since boot.
        String rawData = eddystoneChunk.content.substring(4);
        if (!rawData.startsWith("20")) {
            return;
        }
        beacon.setBatteryVoltage(parseNumber(rawData, 4, 8), System.currentTimeMillis());
        // The short cast makes the 16 bits signed. For example "1780" gives 6016 / 256 = 23.5, and
        // "FF80" gives 65408, which becomes -128 and so -0.5.
        int rawTemperature = Integer.parseUnsignedInt(rawData.substring(8, 12), 16);
        // signed 8.8 fixed point value
        beacon.temperature = (short) rawTemperature / 256.0f;
        if (rawData.length() >= 20) {
            beacon.sentAdvertisements = parseNumber(rawData, 12, 20);
        }
        if (rawData.length() >= 27) {
            // The count is in tenths of a second, so it is multiplied by 100 to get ms.
            // toUnsignedLong keeps counts above 7FFFFFFF positive. For example "00000064" gives
            // 100 * 100 = 10000 ms, so uptimeStart lies 10 s before now.
            long timeSinceBoot = Integer.toUnsignedLong(parseNumber(rawData, 20, 28)) * 100; // in milliseconds
            beacon.uptimeStart = System.currentTimeMillis() - timeSinceBoot;
        }
    }

    /**
     * Uses the last type 03 and the last type 16 chunk. Only frames starting with "00" set
     * txPower, read as a signed byte from hex chars 2 to 3.
     */
    private static void fillInEddystoneUid(Beacon beacon, ArrayList<AdvertisingDataChunk> advertising) {
        AdvertisingDataChunk serviceDataChunk = null;
        AdvertisingDataChunk eddystoneChunk = null;
        for (AdvertisingDataChunk chunk : advertising) {
            if (chunk.type.equals("03")) {
                serviceDataChunk = chunk;
            }
            if (chunk.type.equals("16")) {
                eddystoneChunk = chunk;
            }
        }
        // Unlike the telemetry search, this takes the last 03 and 16 chunks whatever they hold and
        // then checks them, so an earlier matching chunk followed by another 16 chunk is not used.
        if (serviceDataChunk == null || !serviceDataChunk.content.contains("AAFE") ||
                eddystoneChunk == null || eddystoneChunk.content.length() < 16) {
            return;
        }
        String rawData = eddystoneChunk.content.substring(4);
        if (!rawData.startsWith("00")) {
            return;
        }

        // For example "EC" gives 236, which the byte cast turns into -20.
        beacon.txPower = (int) (byte) parseNumber(rawData, 2, 4);
    }

    private static void fillInIBeaconData(Beacon beacon, AdvertisingDataChunk manufacturerData) {
        // Only the first FF chunk is passed in, and it must begin with this fixed prefix. Then hex
        // chars 8-40 hold the 16-byte UUID, 40-44 the major and 44-48 the minor, each read as
        // unsigned big-endian.
        if (manufacturerData == null || !manufacturerData.content.startsWith("4C000215")) {
            return;
        }
        String rawData = manufacturerData.content;
        if (rawData.length() < 48) {
            return; //insufficient bytes to read beacon info
        }
        beacon.uuid = formatUuidString(rawData.subSequence(8, 40).toString());
        beacon.major = parseNumber(rawData, 40, 44);
        beacon.minor = parseNumber(rawData, 44, 48);
    }

    /**
     * Expects 32 hex characters and groups them 8-4-4-4-12 in lower case. For example
     * "0123456789ABCDEF0123456789ABCDEF" becomes "01234567-89ab-cdef-0123-456789abcdef".
     */
    private static String formatUuidString(String uuidString) {
        uuidString = uuidString.toLowerCase();
        return uuidString.substring(0, 8) + "-"
                + uuidString.substring(8, 12) + "-"
                + uuidString.substring(12, 16) + "-"
                + uuidString.substring(16, 20) + "-" + uuidString.substring(20);
    }

    private static String getFullAdvertisementString(ScanRecord scanRecord) {
        StringBuilder sb = new StringBuilder();
        for (byte b : scanRecord.getBytes()) {
            // %02X formats a negative byte as its unsigned value, so each byte becomes exactly two
            // upper-case hex characters. The chunk matching ("FF", "AAFE") relies on that case.
            sb.append(String.format("%02X", b));
        }

        return sb.toString();
    }


    private static AdvertisingDataChunk extractManufacturerDataChunk(ArrayList<AdvertisingDataChunk> advertisings) {
        for (AdvertisingDataChunk chunk : advertisings) {
            if (chunk.type.equals("FF")) {
                return chunk;
            }
        }
        return null;
    }

    /**
     * Each structure is a length byte L that counts the type and data, then a type byte, then L-1
     * data bytes. For example "0201060303AAFE" gives type 01 with content "06" (end 6), then type
     * 03 with content "AAFE" (end 14).
     */
    private static ArrayList<AdvertisingDataChunk> readAdvertisingData(String fullBluetoothPacket) {
        ArrayList<AdvertisingDataChunk> advertisingDataChunks = new ArrayList<>();
        int readPos = 0;
        // At least 4 hex characters must remain, enough for the length and type of one more chunk.
        while (readPos < fullBluetoothPacket.length() - 3) {
            int chunkLength = parseNumber(fullBluetoothPacket, readPos, readPos + 2);
            // A zero length ends reading, so any zero bytes after the last structure are not read
            // as chunks.
            if (chunkLength <= 0) {
                Log.e("MCALL", "Invalid advertising data (" + fullBluetoothPacket + ") from $readPosition. Canceling further reading.");
                break;
            }
            String chunkType = fullBluetoothPacket.substring(readPos + 2, readPos + 4);
            String chunkContent = "";
            int chunkEnd = readPos + 4 + (chunkLength - 1) * 2;
            // A chunk that claims more bytes than remain stops the reading; chunks already read
            // are still returned.
            if (chunkEnd <= fullBluetoothPacket.length()) {
                chunkContent = fullBluetoothPacket.substring(readPos + 4, chunkEnd);
            } else {
                Log.e("MCALL", "Illegal advertising data: Not enough data to read " + chunkLength + " more bytes in "
                        + fullBluetoothPacket + ", staring at " + (readPos + 4));
                break;
            }
            advertisingDataChunks.add(new AdvertisingDataChunk(chunkType, chunkContent));
            readPos = chunkEnd;
        }
        return advertisingDataChunks;
    }

    private static int parseNumber(String advertisingData, int beginIndex, int endIndex) {
        String hexNumber = advertisingData.substring(beginIndex, endIndex);
        // Up to 8 hex characters fit. Values above 7FFFFFFF come back as negative ints with the
        // same bits, for example "FFFFFFFF" gives -1.
        return Integer.parseUnsignedInt(hexNumber, 16);
    }

    private static String decodeHex(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // The bytes are decoded with the platform default charset.
        return new String(bytes);
    }

    /**
     * type is two upper-case hex characters; content is the data bytes in hex, without the length
     * and type.
     */
    static class AdvertisingDataChunk {
        final String type;
        final String content;

        AdvertisingDataChunk(String type, String content) {
            this.type = type;
            this.content = content;
        }
    }

}
