/*
 * Small static helpers for arithmetic, file copying and filenames.
 */
package de.dorvolix.dominik.metagermaps.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {

    public static double divideLongsWithDoubleResult(long a, long b){
        // Both operands are widened before dividing so integer division does not truncate: 1 and 2
        // give 0.5, not 0; a zero divisor gives Infinity, or NaN for 0/0.
        double x = a;
        double y = b;
        return x / y;
    }

    /**
     * Copies the bytes of src into dest and reports success as a boolean; IOExceptions are
     * printed, not thrown.
     */
    public static boolean moveFile(File src, File dest) {
        FileInputStream in;
        FileOutputStream out;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            StreamUtil.copyStream(in, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            in.close();
            out.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String stripExtensionFromFilename(String filename) {
        // Cuts at the last dot, so "a.b.mbtiles" gives "a.b"; a name with no dot makes lastIndexOf
        // return -1 and substring throw.
        return filename.substring(0, filename.lastIndexOf('.'));
    }
}
