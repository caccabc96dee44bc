/*
 * Reads a raw resource fully into memory and decodes it as UTF-8 text.
 */
package com.brinovo.android.backspin.common.utils.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads app resources.
 */
public class ResourceUtil {

    /**
     * The whole raw resource as UTF-8 text.
     */
    public static String readRawFile(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream; with a 4096-byte buffer it never returns 0
            // before then.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A read failure becomes an unchecked exception that names the resource id;
            // try-with-resources has already closed the stream by this point.
            throw new IllegalArgumentException("cannot read raw resource " + resourceId, e);
        }
    }
}
