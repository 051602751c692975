/*
 * Reads a whole file into a byte array sized from its length, looping because a single read may
 * return fewer bytes than asked.
 */
package com.brisalia.crit.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {

    public static byte[] readFile(String path) throws IOException {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // A negative count means the file ended before its reported length.
                if (n < 0) {
                    throw new IOException("Unexpected end of " + path);
                }
                read += n;
            }
        } finally {
            in.close();
        }
        return bytes;
    }
}
