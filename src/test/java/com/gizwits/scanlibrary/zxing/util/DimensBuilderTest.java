/*
 * Runs DimensBuilder's main in a separate JVM, with the temporary folder as its working directory,
 * and checks the screen.xml files it writes. The expected paths begin with E:/, which resolve as a
 * relative folder named E: on systems without drive letters.
 */
package com.gizwits.scanlibrary.zxing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DimensBuilderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void mainWritesScreenDimensUnderTheWorkingFolder() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The child's classpath is the folder or jar that holds DimensBuilder's class.
        String classes = new File(DimensBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process process = new ProcessBuilder(java, "-cp", classes, DimensBuilder.class.getName())
                .directory(folder.getRoot()).inheritIO().start();
        // Exit code 0 is required before the files are read; inheritIO sends the child's output to
        // the test log.
        assertEquals(0, process.waitFor());

        String values = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("E:/res/values/screen.xml")), "UTF-8");
        assertTrue(values.contains("<dimen name=\"h10\">10dp</dimen>"));
        assertTrue(values.contains("<string name=\"test_res_dir_name\">res/values</string>"));
        String hd = new String(Files.readAllBytes(folder.getRoot().toPath().resolve("E:/res/values-1280x720/screen.xml")), "UTF-8");
        // The 1280x720 folder must hold 20.00px for both h10 and w10, where the default folder has
        // 10dp.
        assertTrue(hd.contains("<dimen name=\"h10\">20.00px</dimen>"));
        assertTrue(hd.contains("<dimen name=\"w10\">20.00px</dimen>"));
    }
}
