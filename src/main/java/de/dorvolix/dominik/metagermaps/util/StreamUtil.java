/*
 * Stream copying helper that leaves both streams open and unflushed for the caller.
 */
package de.dorvolix.dominik.metagermaps.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[1024];
        int len;
        // Only len bytes are written because the last read may fill the buffer only partly.
        while((len = in.read(buf)) != -1){
            out.write(buf, 0, len);
        }
    }
}
