package com.ixderio.plugmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JRockit hook, with this test in the JVM's part: it creates BeaPlugMaker and hands it classes
 * by their internal names. Surefire gives this class its own JVM; the boot-class cases run in
 * JVMs of their own, through main below.
 */
public class BeaPlugMakerTest {

    @BeforeClass
    public static void rules() {
        // Rules come from agent.aal, set before any BeaPlugMaker is created.
        System.setProperty("com.ixderio.aops", "agent.aal");
    }

    static class Defining extends ClassLoader {
        Defining() {
            super(BeaPlugMakerTest.class.getClassLoader());
        }

        /**
         * Exposes defineClass so the test defines the hook's output itself.
         */
        Class<?> define(String name, byte[] b) {
            return defineClass(name, b, 0, b.length);
        }
    }

    @Test
    public void preProcessInstrumentsTheClassesOfALoader() throws Exception {
        BeaPlugMaker hook = new BeaPlugMaker();
        Defining loader = new Defining();
        byte[] bytes = new AgentTest.Loader(false).bytes("demo.Greeter");
        Object greeter = loader.define("demo.Greeter", hook.preProcess(loader, "demo/Greeter", bytes)).newInstance();
        assertEquals("before greet me\ntrace greet\n", AgentTest.output(() -> AgentTest.call(greeter, "greet", "me")));

        byte[] broken = { 1, 2, 3, 4, 5, 6, 7, 8 };
        // Bytes that are no class file come back as given, not null.
        assertArrayEquals(broken, hook.preProcess(loader, "demo/Broken", broken));
    }

    @Test
    public void bootClassesFromTheTriggerClassOn() throws Exception {
        File dir = Files.createTempDirectory("plugmaker-boot").toFile();
        Files.write(new File(dir, "boot.aal").toPath(),
            "class java.util.Random { before nextInt() { } }\nclass java.util.Vector { before size() { } }\n".getBytes());
        String bootPath = "-Xbootclasspath/a:" + dir;

        // By default Vector before the trigger class Random comes back null; from Random on, boot
        // classes are changed.
        assertEquals("java/util/Vector null\njava/util/Random changed\njava/util/Vector changed\n", boot(bootPath));
        // With dump, each name is printed and every class comes back null.
        assertEquals("==> java/util/Vector\njava/util/Vector null\n==> java/util/Random\njava/util/Random null\n"
            + "==> java/util/Vector\njava/util/Vector null\n",
            boot(bootPath, "-Dcom.ixderio.plugmaker.bea.bootstrap=dump"));
        // An empty trigger leaves every boot class null.
        assertEquals("java/util/Vector null\njava/util/Random null\njava/util/Vector null\n",
            boot(bootPath, "-Dcom.ixderio.plugmaker.bea.bootstrap="));
    }

    /**
     * Runs main below, in a JVM of its own, on Vector, Random (the default trigger), then Vector.
     */
    private static String boot(String... options) throws Exception {
        List<String> args = new ArrayList<String>(Arrays.asList(options));
        args.addAll(Arrays.asList("-Dcom.ixderio.aops=boot.aal", "-Dcom.ixderio.log.console=true",
            BeaPlugMakerTest.class.getName(), "java/util/Vector", "java/util/Random", "java/util/Vector"));
        Jvm run = Jvm.run("", args.toArray(new String[0]));
        assertEquals(run.toString(), 0, run.itsExitCode);
        return run.itsOutput.replace(System.lineSeparator(), "\n");
    }

    /**
     * Hands each named boot class to a new BeaPlugMaker as the JVM would, with a null loader, and
     * prints whether it came back the same, changed or null.
     */
    public static void main(String[] args) throws Exception {
        BeaPlugMaker hook = new BeaPlugMaker();
        for (String name : args) {
            // Boot classes are read through the system loader's resources by internal name.
            byte[] bytes = ClassFile.readAllBytes(name, ClassLoader.getSystemResourceAsStream(name + ".class"));
            // A null loader is how boot classes are handed over.
            byte[] result = hook.preProcess(null, name, bytes);
            System.out.println(name + " " + (result == null ? "null" : Arrays.equals(result, bytes) ? "same" : "changed"));
        }
    }
}
