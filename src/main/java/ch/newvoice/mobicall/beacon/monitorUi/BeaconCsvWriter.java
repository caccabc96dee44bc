/*
 * Exports scanned beacons and server-configured beacons to a CSV file in the app cache and hands
 * the file to the system share chooser. shareBeaconsAsCsvFile reads the server name and client id,
 * writeBeaconsToCsvFile builds the file, and only a non-null result is shared. The columns are
 * defined by CsvColumn: its declaration order is the column order. Each column has one extractor
 * for scanned beacons and one for known beacons, and a null value is written as a question mark.
 * Every row goes through the same column array, so headers and values stay aligned.
 */
package ch.newvoice.mobicall.beacon.monitorUi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import at.newvoice.mobicall.MobiService;
import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.beacon.Beacon;
import at.newvoice.mobicall.xml.incoming.BeaconListParsing;

import ch.newvoice.mobicall.log.L;
import ch.newvoice.mobicall.util.FileUtils;
import ch.newvoice.mobicall.util.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BeaconCsvWriter {

    private BeaconCsvWriter() {}

    private static final String valueSeparator = ",";
    private static final String fallbackReplacement = "?";
    private static final String endOfLine = "\r\n";

    /**
     * Formats epoch milliseconds as a second-precision UTC timestamp ending in a literal Z. The
     * static block below sets the zone, and every timestamp column shares this one instance.
     */
    final static DateFormat isoDateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());

    static {
        isoDateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Adding a constant adds a column to the header and to both kinds of row. A column with no
     * value for one source returns null there, which becomes '?'.
     */
    private enum CsvColumn {
        MAC("mac address",
                beacon -> beacon.macAddress,
                knownBeacon -> knownBeacon.mac),

        /**
         * Known beacons supply only the MAC, so their rows read '<mac>,?,?,?,?,?,?' across the
         * seven columns.
         */
        MAJOR("major",
                Beacon::getMajor,
                knownBeacon -> null),

        MINOR("minor",
                Beacon::getMinor,
                knownBeacon -> null),


        LAST_SEEN("last seen",
                beacon -> isoDateFormatter.format(new Date(beacon.getLatestScanTime())),
                knownBeacon -> null),

        /**
         * The battery columns fall back to '?' when the beacon reports no value. The last-received
         * column is filled when either voltage or percentage is present.
         */
        BATTERY_VOLTAGE("battery_voltage (mV)",
                beacon -> beacon.hasBatteryVoltage() ? String.valueOf(beacon.getBatteryVoltage()) : null,
                knownBeacon -> null),

        BATTERY_PERCENTAGE("battery_percentage",
                beacon -> beacon.hasBatteryPercentage() ? String.valueOf(beacon.getBatteryPercentage()) : null,
                knownBeacon -> null),

        BATTERY_LAST_RECEIVED("last_battery_received",
                beacon -> (beacon.hasBatteryVoltage() || beacon.hasBatteryPercentage()) ? isoDateFormatter.format(new Date(beacon.getLatestBatteryFrameTime())) : null,
                knownBeacon -> null);

        final String header;
        final ScannedBeaconValueExtractor scannedBeaconExtractor;
        final KnownBeaconValueExtractor knownBeaconExtractor;

        CsvColumn(String header,
                  ScannedBeaconValueExtractor scannedBeaconExtractor,
                  KnownBeaconValueExtractor knownBeaconExtractor) {
            this.header = header;
            this.scannedBeaconExtractor = scannedBeaconExtractor;
            this.knownBeaconExtractor = knownBeaconExtractor;
        }
    }

    private interface ScannedBeaconValueExtractor {
        /** returns string representation of this column value */
        String extract(Beacon beacon);
    }

    private interface KnownBeaconValueExtractor {
        /** returns string representation of this column value */
        String extract(BeaconListParsing.KnownBeacon knownBeacon);
    }

    /**
     * If the file cannot be written, nothing is shared and the failure is only logged inside the
     * writer.
     */
    static void shareBeaconsAsCsvFile(Context context, ArrayList<Beacon> beacons, ArrayList<BeaconListParsing.KnownBeacon> knownBeacons) {
        String systemName = getSystemName();
        String client = getClientId();

        File csvFile = writeBeaconsToCsvFile(context, beacons, knownBeacons, systemName, client);

        if (csvFile == null) return; // could not write.

        // file could be written, share.
        shareCsvFile(context, csvFile);
    }

    private static void shareCsvFile(Context context, File csvFile) {
        // Subject and text fill the receiving app's message. The file itself is attached through
        // EXTRA_STREAM as a content URI.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Scanned Beacons"); // to intent, not the file name!
        intent.putExtra(Intent.EXTRA_TEXT, getSystemName()+", "+getClientId()); // to intent, not the file name!

        // This authority must match a FileProvider declared for the app that exposes the cache csv
        // folder, otherwise getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(
                context,
                "at.newvoice.mobicall.fileprovider",
                csvFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Without this flag the receiving app cannot open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Send scanned beacons"));
    }

    /**
     * @param scannedBeacons list of Beacons to write to the csv file.
     * @param systemName     name of the server to add to the csv file.
     * @param clientId       client id to add to the csv file.
     * @return File that represents the csv file with the data. May return null.
     */
    private static File writeBeaconsToCsvFile(Context context, ArrayList<Beacon> scannedBeacons, ArrayList<BeaconListParsing.KnownBeacon> knownBeacons, String systemName, String clientId) {
        // Files go to a csv subfolder of the cache directory. If that folder cannot be created,
        // null is returned.
        File outputDir = new File(context.getCacheDir(), "csv");

        if (!outputDir.exists()) {
            boolean created = outputDir.mkdir();
            if (! created) {
                L.e("Couldn't create cache csv dir.");
                return null;
            }
        }

        // Both parts are encoded before use in the name, giving beacons_<system>_<client>.csv. An
        // existing file with that name is deleted first, and if deletion fails, null is returned.
        String safeSystemName = FileUtils.encodeStringToMakeFileNameSafe(systemName);
        String safeClientId = FileUtils.encodeStringToMakeFileNameSafe(clientId);

        String filename = "beacons_" + safeSystemName + "_" + safeClientId + ".csv";
        File outputFile = new File(outputDir, filename);

        if (outputFile.exists()){
            boolean deleted = outputFile.delete();
            if (! deleted) {
                L.e("Couldn't delete previously create beacon csv file.");
                return null;
            }
        }

        // Row order: header, every scanned beacon, every known beacon, then a blank line and the
        // system/client trailer. try-with-resources closes the writer on every exit path, and any
        // IOException is logged and yields null.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(outputFile))) {
            if (!outputFile.exists() && outputFile.createNewFile()) {
                L.e("Couldn't create beacons csv file.");
                return null;
            }

            writeHeaders(writer);

            for (Beacon beacon : scannedBeacons) { writeBeaconLine(writer, beacon); }
            for (BeaconListParsing.KnownBeacon knownBeacon : knownBeacons) { writeKnownBeaconLine(writer, knownBeacon); }

            writeClientAndSystemString(writer, systemName, clientId);

            writer.flush();
        } catch (IOException ex) {
            L.e(ex);
            return null;
        }

        return outputFile;
    }

    /**
     * Same layout as writeBeaconLine, but values come from each column's known-beacon extractor. A
     * separator precedes every column except the first, giving one comma fewer than columns.
     */
    private static void writeKnownBeaconLine(BufferedWriter writer, BeaconListParsing.KnownBeacon knownBeacon) throws IOException {
        final CsvColumn[] columns = CsvColumn.values();
        if (columns.length > 0) {
            writeValue(writer, columns[0], knownBeacon);
        }
        for (int i = 1; i < columns.length; i++) {
            writer.write(valueSeparator);
            writeValue(writer, columns[i], knownBeacon);
        }

        writer.write(endOfLine);
    }

    private static void writeBeaconLine(BufferedWriter writer, Beacon beacon) throws IOException {
        final CsvColumn[] columns = CsvColumn.values();
        if (columns.length > 0) {
            writeValue(writer, columns[0], beacon);
        }
        for (int i = 1; i < columns.length; i++) {
            writer.write(valueSeparator);
            writeValue(writer, columns[i], beacon);
        }

        writer.write(endOfLine);
    }

    /**
     * Null is replaced by '?' so every row keeps the same number of fields.
     */
    private static void writeValue(BufferedWriter writer, CsvColumn column, Beacon beacon) throws IOException {
        String value = column.scannedBeaconExtractor.extract(beacon);
        writer.write(value == null ? fallbackReplacement : value);
    }

    private static void writeValue(BufferedWriter writer, CsvColumn column, BeaconListParsing.KnownBeacon beacon) throws IOException {
        String value = column.knownBeaconExtractor.extract(beacon);
        writer.write(value == null ? fallbackReplacement : value);
    }

    /**
     * Uses the same first-then-separator loop as the data rows, so headers line up with values.
     */
    private static void writeHeaders(BufferedWriter writer) throws IOException {
        final CsvColumn[] columns = CsvColumn.values();
        if (columns.length > 0) {
            writer.write(columns[0].header);
        }
        for (int i = 1; i < columns.length; i++) {
            writer.write(valueSeparator);
            writer.write(columns[i].header);
        }

        writer.write(endOfLine);
    }

    /**
     * The leading endOfLine leaves one empty line after the last row. The trailer line itself has
     * no line ending.
     */
    private static void writeClientAndSystemString(BufferedWriter writer, String systemName, String clientId) throws IOException {
        writer.write(endOfLine);

        writer.write("System: " + systemName + ", client: " + clientId);

    }

    /**
     * Returns 'not connected' both when the master server is disconnected and when its name is
     * null.
     */
    private static String getSystemName() {
        if (! MobiService.MASTER_SERVER_SETTINGS.isConnected()) return "not connected";
        return StringUtils.nonNullString(MobiService.MASTER_SERVER_SETTINGS.getServerName(), "not connected");
    }

    /**
     * Reads the client id from the app's shared preferences under 'ebClientID', or '?' if it is
     * unset.
     */
    private static String getClientId() {
        return NApplication.getApplicationSharedPreferences().getString("ebClientID", "?");
    }
}
