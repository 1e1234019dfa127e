/*
 * Runs Instrument and PlugMaker as command lines in JVMs of their own, each writing instrumented
 * classes to a temporary directory. Tests then load those classes through a fresh class loader
 * over that directory, call them and compare what they print or return. The last test checks only
 * the exit codes and output of refused command lines.
 */
package com.ixderio.plugmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;

/**
 * The offline command lines, Instrument and PlugMaker, each run in a JVM of its own; the classes
 * they write are loaded here and run.
 */
public class OfflineToolsTest {

    /**
     * Relative to the working directory; the compiled test classes are the tools' input class
     * path.
     */
    private static final String CLASSES = new File("target/test-classes").getAbsolutePath();

    private static Object load(File dir, String name) throws Exception {
        // A null parent keeps the test class path out, so demo classes come only from the output
        // directory; each needs a public no-argument constructor.
        return new URLClassLoader(new URL[] { dir.toURI().toURL() }, null).loadClass(name).newInstance();
    }

    @Test
    public void instrumentWritesInstrumentedClasses() throws Exception {
        File out = Files.createTempDirectory("plugmaker-offline").toFile();
        // A Greeter.class holding "kept" is placed in the output first, and the test later checks
        // it is unchanged although demo.Greeter is named with -process.
        File kept = new File(out, "demo/Greeter.class");
        kept.getParentFile().mkdirs();
        Files.write(kept.toPath(), "kept".getBytes());
        File jars = Files.createTempDirectory("plugmaker-jars").toFile();
        // OwnTask goes into a jar in a directory of its own, passed with -jars, and is later
        // loaded from the output directory.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(jars, "tasks.jar")));
        jar.putNextEntry(new JarEntry("demo/OwnTask.class"));
        jar.write(Files.readAllBytes(new File(CLASSES, "demo/OwnTask.class").toPath()));
        jar.close();

        // The info log level lets the success line reach the output; two -aop files are given, and
        // Account prints what the v1 rules add.
        Jvm run = Jvm.run("", "-Dcom.ixderio.sdk.logLevel=info", Instrument.class.getName(),
            "-aop", "agent-v1.aal", "-aop", "agent.aal", "-cp", CLASSES, "-jars", jars.getPath(),
            "-process", "demo.Account", "-process", "demo.Greeter", "-out", out.getPath());
        assertEquals(run.toString(), 0, run.itsExitCode);
        assertTrue(run.itsOutput, run.itsOutput.contains("[INFO] Offline instrumentation succeeded."));

        Object account = load(out, "demo.Account");
        assertEquals("v1 before 5\nv1 after\n", AgentTest.output(() -> AgentTest.call(account, "deposit", 5)));
        assertEquals("kept", new String(Files.readAllBytes(kept.toPath())));
        Object task = load(out, "demo.OwnTask");
        assertEquals("runnable run\nown run\n", AgentTest.output(() -> AgentTest.call(task, "run")));
    }

    @Test
    public void instrumentWithoutProcessDoesTheClassesThatTheRulesNameBesideInstanceofRules() throws Exception {
        File out = Files.createTempDirectory("plugmaker-offline").toFile();
        // With no -process, Greeter is still written out from the rules in agent.aal.
        Jvm run = Jvm.run("", Instrument.class.getName(), "-aop", "agent.aal", "-cp", CLASSES, "-out", out.getPath());
        assertEquals(run.toString(), 0, run.itsExitCode);

        Object greeter = load(out, "demo.Greeter");
        assertEquals("before greet me\ntrace greet\n", AgentTest.output(() -> AgentTest.call(greeter, "greet", "me")));
    }

    @Test
    public void plugMakerMainWritesTheClassesThatTheRulesName() throws Exception {
        File out = Files.createTempDirectory("plugmaker-offline").toFile();
        // PlugMaker's main takes its rule file and output directory from system properties, not
        // options.
        Jvm run = Jvm.run("", "-Dcom.ixderio.aops=agent-v1.aal", "-Dcom.ixderio.instrumentation.output=" + out,
            "-Dcom.ixderio.log.console=true", PlugMaker.class.getName(), "-cp", CLASSES);
        assertEquals(run.toString(), 0, run.itsExitCode);

        Object account = load(out, "demo.Account");
        assertEquals(5, AgentTest.call(account, "bonus"));
        assertEquals("v1 if\n", AgentTest.output(() -> AgentTest.call(account, "balance")));
    }

    @Test
    public void mistakesAreRefused() throws Exception {
        String instrument = Instrument.class.getName();
        // An exit status keeps only its low eight bits, so 404 & 0xff gives 148, the value these
        // usage errors are compared with.
        int usage = 404 & 0xff;
        assertEquals(usage, Jvm.run("", instrument, "-cp", CLASSES).itsExitCode);
        assertEquals(usage, Jvm.run("", instrument, "-aop", "agent.aal", "-cp", "/no/such/dir").itsExitCode);
        assertEquals(usage, Jvm.run("", instrument, "-aop").itsExitCode);
        assertEquals(200, Jvm.run("", instrument, "-detect").itsExitCode);

        File rules = Files.createTempDirectory("plugmaker-bad").toFile();
        // before expects a code block but ';' follows, so parsing fails with a syntax error and
        // exit code 1.
        Files.write(new File(rules, "bad.aal").toPath(), "class demo.Account { before ; }".getBytes());
        Jvm bad = Jvm.run("", instrument, "-aop", "bad.aal", "-cp", rules.getPath(), "-process", "demo.Account",
            "-out", rules.getPath());
        assertEquals(bad.toString(), 1, bad.itsExitCode);
        assertTrue(bad.itsOutput, bad.itsOutput.contains("Syntax Error"));

        assertEquals(2, Jvm.run("", PlugMaker.class.getName(), "-unknown").itsExitCode);
    }
}
