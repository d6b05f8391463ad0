/*
 * Writes a string to a file as UTF-8 bytes, creating the file or truncating whatever it held.
 */
package com.taobao.update.test;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FileUtils {
    /**
     * Writes the text as UTF-8, replacing the file.
     */
    public static void writeFile(String content, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
    }
}
