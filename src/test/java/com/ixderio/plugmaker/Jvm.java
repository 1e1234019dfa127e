package com.ixderio.plugmaker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a main class in a JVM of its own, on the tests' class path, for the programs that end with
 * System.exit or read their settings once per JVM.
 */
public final class Jvm {

    public final int itsExitCode;
    public final String itsOutput;

    private Jvm(int exitCode, String output) {
        itsExitCode = exitCode;
        itsOutput = output;
    }

    /**
     * @param input what the program reads on System.in
     * @param args JVM options, the main class and its arguments; System.out and System.err are
     *            read together
     */
    public static Jvm run(String input, String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // The tests' own java and class path, so the child finds the same test and demo classes.
        command.add(System.getProperty("java.home") + "/bin/java");
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout means one loop drains both, and the child never blocks on a
        // full stderr pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        OutputStream in = process.getOutputStream();
        in.write(input.getBytes("UTF-8"));
        // Closing stdin gives the program end of input, which it reaches at once when input is "".
        in.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream stream = process.getInputStream();
        byte[] buf = new byte[4096];
        // All output is read before waitFor. Otherwise a child writing more than the pipe holds
        // would block and never exit.
        for (int n = stream.read(buf); n >= 0; n = stream.read(buf)) {
            out.write(buf, 0, n);
        }
        return new Jvm(process.waitFor(), out.toString("UTF-8"));
    }

    public String toString() {
        return "exit " + itsExitCode + ":\n" + itsOutput;
    }
}
