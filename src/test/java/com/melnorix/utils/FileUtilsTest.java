/*
 * Checks the licence-folder helpers of FileUtils: the folder path lies under the user's home, and
 * creating folders twice does not fail. It also checks that a written file reads back without its
 * final newline, and that a missing file reads as null.
 */
package com.melnorix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void theLicenceFolderAndItsFiles(@TempDir File tmp) throws Exception {
        assertTrue(FileUtils.getDirPath().startsWith(System.getProperty("user.home")));

        String dir = tmp.getPath() + "/SDT/UAS4/";
        FileUtils.createDirectories(dir);
        // The second call on a folder that exists already must not throw.
        FileUtils.createDirectories(dir);
        FileUtils.createFile(dir + "license.xml", "<a>\n</a>\n");
        // The text was written with a trailing newline that readFile does not give back.
        assertEquals("<a>\n</a>", FileUtils.readFile(new File(dir + "license.xml")));
        assertNull(FileUtils.readFile(new File(dir + "none.xml")));
    }
}
