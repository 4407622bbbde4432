/*
 * Static helpers for locating a data directory and for reading and writing whole text files.
 * getDirPath returns a folder under the public Documents on Windows and the home path elsewhere.
 */
package com.melnorix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

public class FileUtils {
    public static String getHomePath() {
        // The result always ends in "/", whatever the platform separator.
        return System.getProperty("user.home") + "/";
    }

    public static String getDirPath() {
        String OS = (System.getProperty("os.name")).toLowerCase();

        if (OS.indexOf("win") >= 0) {
            return System.getenv("PUBLIC") + File.separator + "Documents" + File.separator + "SDT" + File.separator + "UAS4"+File.separator;
        } else {
            // getHomePath already ends in "/", so on Unix this gives, for example, "/home/u//".
            return getHomePath() + File.separator;
        }
    }

    public static void createDirectories(String dirPath) throws IOException {

        File dir = new File(dirPath);
        // mkdirs returns false when the directory already exists, and the exists check keeps that
        // case from throwing. An empty path does nothing.
        if (!dirPath.isEmpty() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException(String.format("Failed to create directory (access permissions problem?): [%s]", dirPath));
        }
    }

    public static void createFile(final String fullPathToFile, final String contents) {

        // Creates the file or truncates an existing one. The checked exception is rethrown
        // unchecked with the path in the message.
        try (PrintWriter writer = new PrintWriter(fullPathToFile)) {
            writer.print(contents);

        } catch (final IOException e) {
            throw new RuntimeException(
                    String.format("Unable to create file at %s! %s", fullPathToFile, e.getMessage()), e);
        }
    }

    public static String readFile(File file) {
        String result;

        try (BufferedReader fileReader = new BufferedReader(new FileReader(file))) {
            final StringBuilder stringBuilder = new StringBuilder();
            String fileLine;
            while ((fileLine = fileReader.readLine()) != null) {
                stringBuilder.append(fileLine);
                // A "\n" is added between lines only while more input is ready, so "a\nb\n" reads
                // back as "a\nb".
                if (fileReader.ready()) {
                    stringBuilder.append("\n");
                }
            }
            result = stringBuilder.toString();
        } catch (IOException e) {
            // Any read failure, including a missing file, returns null.
            result = null;
        }
        return result;
    }
}
