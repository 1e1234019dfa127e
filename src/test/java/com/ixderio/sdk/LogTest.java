/*
 * Checks that log output rolls over into numbered files within a size and count budget. One test
 * writes far past a small budget through a rollover PrintStream and then counts and sizes the
 * numbered files. The other runs Parser through Jvm.run with a large budget beside an existing
 * numbered file.
 */
package com.ixderio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixderio.plugmaker.Jvm;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The rolling log files; surefire gives this class its own JVM, where the count and size below
 * are read.
 */
public class LogTest {

    static {
        // These are set in the static block so they are in place before any test in this JVM
        // creates a rollover stream.
        System.setProperty("com.ixderio.sdk.log.count", "2");
        System.setProperty("com.ixderio.sdk.log.size", "100");
    }

    private static List<File> logFiles(File dir) {
        List<File> files = new ArrayList<File>();
        for (File f : dir.listFiles()) {
            // Only numbered names such as app.1.log are counted, so a plain app.log does not
            // match.
            if (f.getName().matches("app\\.\\d+\\.log")) {
                files.add(f);
            }
        }
        return files;
    }

    @Test
    public void logRollsOverAndKeepsTheCount() throws Exception {
        File dir = Files.createTempDirectory("plugmaker-log").toFile();
        PrintStream out = RolloverOutputStream.createPrintStream(System.out, new File(dir, "app.log"));
        // This is ninety-nine zeros, so each println writes 100 bytes with a one-byte line
        // separator, and 3000 lines give 300,000 bytes.
        String line = String.format("%099d", 0);
        for (int i = 0; i < 3000; i++) {
            out.println(line);
        }
        out.close();
        List<File> files = logFiles(dir);
        assertEquals(2, files.size());
        for (File f : files) {
            // The bound allows 100 KiB plus one line of up to 101 bytes.
            assertTrue(f.length() <= 100 * 1024 + 101);
        }
    }

    @Test
    public void largeAllowedBudgetKeepsExistingFiles() throws Exception {
        File dir = Files.createTempDirectory("plugmaker-log").toFile();
        File old = new File(dir, "app.1.log");
        Files.write(old.toPath(), "old lines\n".getBytes());
        Jvm.run("", "-Dcom.ixderio.sdk.log.count=1000", "-Dcom.ixderio.sdk.log.size=4096",
            "-Dcom.ixderio.log.file=" + new File(dir, "app.log"), "com.ixderio.plugmaker.Parser");
        assertTrue(old.exists());
        // These are the kept app.1.log and one more numbered file from the run.
        assertEquals(2, logFiles(dir).size());
    }
}
