/*
 * File and media helpers: reading a file into a string, zipping a single file, copying, turning
 * files and content URIs into bytes or Base64, mapping content URIs to paths, finding ringtones on
 * storage or in raw resources, and cleaning file names. Ringtone lookup on storage tries the exact
 * name, then a sanitized name, then any file with the same prefix under
 * ConnectionManager.STORAGE_PATH. getRingtoneFromResources instead matches against raw resource
 * names. Most methods log failures and return null, false or a fallback; loadFileAsString and
 * copyFile throw IOException instead.
 */
package ch.newvoice.mobicall.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import at.newvoice.mobicall.NApplication;
import at.newvoice.mobicall.R;
import at.newvoice.mobicall.net.ConnectionManager;

import ch.newvoice.mobicall.log.L;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    private FileUtils() {}

    /**
     * Reads the whole file. If the first chunk starts with the UTF-8 byte order mark, those three
     * bytes are dropped and the rest is decoded as UTF-8. Otherwise the platform default charset
     * is used.
     */
    static String loadFileAsString(String fileName) throws java.io.IOException {
        final BufferedInputStream reader = new BufferedInputStream(new FileInputStream(fileName), 1024);
        try {
            final ByteArrayOutputStream writer = new ByteArrayOutputStream(1024);

            final byte[] buffer = new byte[1024];
            int count = 0;
            int n = 0;
            boolean fileHadBOM = false;
            while ((n = reader.read(buffer)) != -1) {
                if ((count == 0) && (buffer[0] == (byte) 0xEF) && (buffer[1] == (byte) 0xBB) && (buffer[2] == (byte) 0xBF)) {
                    writer.write(buffer, 3, n - 3);
                    fileHadBOM = true;
                }
                else {
                    writer.write(buffer, 0, n);
                }
                count += n;
            }

            if (fileHadBOM) {
                return new String(writer.toByteArray(), StandardCharsets.UTF_8);
            }
            return new String(writer.toByteArray());
        }
        finally {
            // A close failure is ignored so it cannot replace the returned string or an exception
            // from reading.
            try {
                reader.close();
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Zips a file and appends the location of the zip file to output.
     *
     * @param _file
     *            The file to zip.
     * @param output
     *            Receives the path of the zip file.
     * @return True if worked.
     */
    public static boolean zipFile(String _file, StringBuilder output) {
        // The zip is written beside the source, so "/x/log.txt" gives "/x/log.txt.zip". The path
        // is appended to output before writing, so it is there even when false is returned. The
        // single entry holds only the file's base name.
        final int BUFFER = 8192;

        output.append(_file);
        output.append(".zip");
        try (final FileOutputStream dest = new FileOutputStream(output.toString());
             final ZipOutputStream out = new ZipOutputStream(dest);
             final FileInputStream fi = new FileInputStream(_file)) {

            byte data[] = new byte[BUFFER];

            final ZipEntry entry = new ZipEntry(new File(_file).getName());
            out.putNextEntry(entry);
            int count;

            while ((count = fi.read(data)) > 0) {
                out.write(data, 0, count);
            }

            out.closeEntry();
            fi.close();
            out.close();
        } catch (Exception e) {
            L.e("MCALL", "Failed to write log to zip: " + e, e);
            return false;
        }

        return true;
    }

    /**
     * Uses the app's folder on external storage when it is mounted, otherwise the internal cache
     * directory. The directory is created if it does not exist.
     */
    private static String getTempDirectoryPath(Context ctx) {
        File file;
        boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        if (isSDPresent) {
            // We can read and write the media
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + ctx.getPackageName() + "/cache/");
        } else {
            // Load another directory, probably local memory
            file = ctx.getCacheDir();
        }

        if (!file.exists()) {   //create output directory if it doesn't exist
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds a content Uri through the "<package>.fileprovider" authority for a JPEG in the temp
     * directory, named IMG_ plus a yyyyMMdd_HHmmss stamp.
     */
    public static Uri getOutputImageFileUri(Context ctx) {
        File file = null;

        try {
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH);
            final String dateAndtime = sdf.format(new Date(0));
            file = new File(getTempDirectoryPath(ctx), "IMG_" + dateAndtime + ".jpg");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", file);
    }

    /**
     * Overwrites the output file. Any I/O exception reaches the caller, and both streams are
     * closed by try-with-resources.
     */
    public static void copyFile(String inputFilePath, String outputFilePath) throws IOException {
        try (final InputStream in = new FileInputStream(inputFilePath);
             final OutputStream out = new FileOutputStream(outputFilePath)) {

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    /**
     * Asks the provider for the media DATA column and returns it from the first row. With no
     * cursor it returns the Uri's own path. If the query throws, it joins the temp directory with
     * the Uri's last path segment.
     */
    public static String getRealPathFromURI(Uri inputUri, Activity ctx) {
        if(inputUri == null) return null;

        try {
            Cursor cursor = ctx.managedQuery(inputUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);

            if (cursor != null){
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            }
            return inputUri.getPath();
        }
        catch (Exception ex){
            //URI is path already? Give full path
            return getTempDirectoryPath(ctx)+"/"+ inputUri.getLastPathSegment();
        }
    }

    /**
     * Logs a missing path and returns null; a read error in the overload below also gives null.
     */
    public static byte[] convertFileToByteArray(String path) {
        byte[] byteArray = null;
        File newFile = new File(path);

        if (newFile.exists()){
            byteArray = convertFileToByteArray(new File(path));
        }
        else {
            L.e("MCALL", "File doesn't exist in this path: " + path);
        }
        return byteArray;
    }

    private static byte[] convertFileToByteArray(File f) {
        byte[] byteArray = null;
        try (InputStream inputStream = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int bytesRead = 0;

            while ((bytesRead = inputStream.read(b)) != -1)
            {
                bos.write(b, 0, bytesRead);
            }
            inputStream.close();

            byteArray = bos.toByteArray();
        } catch (IOException e) {
            L.e(e);
        }
        return byteArray;
    }

    /**
     * Reads the whole content stream into memory and encodes it with Base64.DEFAULT, which inserts
     * line breaks. It returns null after an I/O error, running out of memory, or a
     * NullPointerException.
     */
    public static String encodeAttachment(Context ctx, Uri fileUri) {
        String fileAsBase64 = null;

        try (InputStream inputStream = ctx.getContentResolver().openInputStream(fileUri)) {
            byte[] data = new byte[8192]; // or other buffer size
            int read = 0;

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while ((read = inputStream.read(data)) > 0) {
                byteArrayOutputStream.write(data, 0, read);
            }
            byte[] finalBuffer = byteArrayOutputStream.toByteArray();

            String encodedBase64 = Base64.encodeToString(finalBuffer, Base64.DEFAULT);
            fileAsBase64 = encodedBase64;
        }
        catch(IOException | OutOfMemoryError | NullPointerException ex) {
            L.e("Could not encode attachment! " + ex);
            L.e(ex);
        }
        return fileAsBase64;
    }

    /**
     * Replaces every double quote with &quot; and leaves all other characters as they are.
     */
    public static String escapeString(String value) {
        return value.replaceAll("\"", "&quot;");
    }

    /**
     * STORAGE_PATH is joined to the name directly, so it must end with a separator. As a last
     * resort, any stored file whose text before the first dot equals that of fileName is matched,
     * so "alarm.mp3" can find "alarm.wav". With several matches, the first in File.list order is
     * taken, and that order is not guaranteed.
     */
    public static File findRingtoneFile(String fileName) {
        File ringtoneCandidate = new File(ConnectionManager.STORAGE_PATH + fileName);
        if (ringtoneCandidate.exists()) {
            return ringtoneCandidate;
        }

        File sanitizedCandidate = new File(ConnectionManager.STORAGE_PATH + sanitizeFileName(fileName));
        if (sanitizedCandidate.exists()){
            return sanitizedCandidate;
        }

        String prefix = fileName.split("\\.")[0];
        String[] possibleRingtones = new File(ConnectionManager.STORAGE_PATH)
                .list((dir, name) -> prefix.equals(name.split("\\.")[0]));

        if (possibleRingtones == null) {
            L.e("FileSystem structure corrupted! Could not find storage path.");
            return null;
        }
        else if (possibleRingtones.length < 1) {
            L.i("No ringtone candidate found for " + fileName);
            return null;
        }
        else if (possibleRingtones.length > 1) {
            L.w("More than one possible ringtone match found for " + fileName + "! Taking the first one: " + possibleRingtones[0]);
        }

        return new File(ConnectionManager.STORAGE_PATH + possibleRingtones[0]);
    }

    /**
     * For example, "my tone (1).mp3" becomes "my_tone__1_.mp3".
     */
    public static String sanitizeFileName(String fileName){
        // Replaces characters that are not alphanumeric or a dot with an underscore
        return fileName.replaceAll("[^a-zA-Z0-9.]", "_");
    }

    /**
     * Gets notification resource sound
     * @param ctx context used to resolve resource names
     * @param fileName ringtone name; an extension is ignored
     * @return the resource Uri of the matching ringtone, or null if none matches
     */
    public static Uri getRingtoneFromResources(Context ctx, String fileName) {
        if (fileName == null) {
            L.e("Ringtone fileName was null. Can not create ringtone Uri.");
            return null;
        }

        // The key is the lowercased text before the first dot, so "AppRingtone3.mp3" gives
        // "appringtone3".
        String fileNameCompKey = fileName.toLowerCase();
        if (fileName.contains(".")) {
            //fileName has extension, remove it
            fileNameCompKey = fileName.substring(0, fileName.indexOf(".")).toLowerCase();
        }

        int[] ringtoneResNrs = {
                R.raw.appringtone1, R.raw.appringtone2, R.raw.appringtone3, R.raw.appringtone4, R.raw.appringtone5,
                R.raw.appringtone6, R.raw.appringtone7, R.raw.appringtone8, R.raw.appringtone9, R.raw.appringtone10,
                R.raw.appringtone11, R.raw.nvringtone101, R.raw.nvringtone102, R.raw.nvringtone103, R.raw.nvringtone104,
                R.raw.nvringtone105, R.raw.nvringtone106, R.raw.nvringtone107, R.raw.nvringtone108, R.raw.nvringtone109,
                R.raw.nvringtone110, R.raw.nvringtone111, R.raw.nvringtone112, R.raw.nvringtone113, R.raw.nvringtone114,
                R.raw.nvringtone115, R.raw.nvringtone116, R.raw.nvringtone117, R.raw.nvringtone118, R.raw.nvringtone119,
                R.raw.nvringtone120, R.raw.nvringtone121, R.raw.nvringtone122, R.raw.countdown, R.raw.alert, R.raw.new_message
        };

        for (int ringtoneResNr : ringtoneResNrs) {
            String ringtoneResourceName = getNvResourceName(ctx, ringtoneResNr);
            // This is a substring test on the full resource name, and the array order decides
            // ties. The key "appringtone1" is also contained in appringtone10 and appringtone11,
            // but appringtone1 comes first and wins.
            if (ringtoneResourceName.contains(fileNameCompKey)) {
                //Found the right resource no. for given fileName
                return Uri.parse("android.resource://" + NApplication.PACKAGE_NAME + "/" + ringtoneResNr);
            }
        }

        L.i("No matching resources ringtone file found for " + fileNameCompKey);
        return null;
    }

    /**
     * An unknown resource id is logged and gives an empty name instead of throwing.
     */
    private static String getNvResourceName(Context ctx, int resourceNr) {
        String resName;

        try {
            resName = ctx.getResources().getResourceName(resourceNr);
        }
        catch (Resources.NotFoundException ex) {
            L.e(ex);
            resName = "";
        }

        return resName;
    }

    /**
     * Copies the temp file to the destination with a single FileChannel.transferTo call, then
     * optionally deletes the temp file. The deletion also runs after a failed copy. The
     * destination path is returned whether or not the copy succeeded.
     */
    public static String writeTempDecodedFileToPermanentLoc(String fileNameTempDecFile, String fileNameDestFile, boolean deleteDecodedFile) {
        FileChannel in = null;
        FileChannel out = null;
        File inFile = new File(fileNameTempDecFile);
        File outFile = new File(fileNameDestFile);

        L.i("Writing "+fileNameTempDecFile + " to " + fileNameDestFile+"..");
        try {
            in = new FileInputStream(inFile).getChannel();
            out = new FileOutputStream(outFile).getChannel();
            in.transferTo(0, in.size(), out);
            L.i("Writing "+fileNameTempDecFile + " to " + fileNameDestFile+".. SUCCESS");
        }
        catch (IOException ex) {
            L.e("IOException when transferring temporary to permanent file " + inFile + "->" + fileNameDestFile + ": " + ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (Exception ex) {
                    L.d("Couldn't close in channel");
                }
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (Exception ex) {
                    L.d("Couldn't close out channel");
                }
            }
        }

        if (deleteDecodedFile && inFile.exists()) {
            if (!inFile.delete()) {
                L.e("Couldn't delete DecodedFile");
            }
        }

        return fileNameDestFile;
    }

    /**
     * A missing file is only logged as a warning; a failed delete is logged as an error.
     */
    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.exists()) {
            if (!file.delete()) {
                L.e("Couldn't delete file " + fileName);
            } else {
                L.d("File " + fileName + " successfully deleted.");
            }
        } else {
            L.w("File " + fileName + " does not exist.");
        }
    }

    /**
     * Like sanitizeFileName but also keeps hyphens, so "a-b c.txt" becomes "a-b_c.txt".
     */
    public static String encodeStringToMakeFileNameSafe(String anyString){
        return anyString.replaceAll("[^a-zA-Z\\d.\\-]", "_");
    }

}
