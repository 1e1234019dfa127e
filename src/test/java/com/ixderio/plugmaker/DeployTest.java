/*
 * Checks the start-script lines and exit codes of Deploy, run in this JVM where it returns and in
 * JVMs of their own where it ends the process. It also runs InstrumentClassLoader in a JVM of its
 * own and reads the ClassLoader.class it writes with javassist to check the members it adds.
 */
package com.ixderio.plugmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixderio.javassist.ClassPool;
import com.ixderio.javassist.CtClass;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Deploy's start-script lines and InstrumentClassLoader's ClassLoader.class.
 */
public class DeployTest {

    @Test
    public void deployPrintsTheLinesOfAStartScript() throws Exception {
        String dir = Files.createTempDirectory("plugmaker-install").toFile().getPath();
        String out = AgentTest.output(() -> {
            // With -sh each line is a shell assignment, and each later line appends to the
            // variable the earlier one set; the agent jar path comes from -installDir.
            new Deploy().process(new String[] { "-sh", "-jdbc", "-log", "/tmp/x.log", "-installDir", dir });
            return null;
        });
        assertEquals("IXDERIO_JVM_OPTS=\"-Dcom.ixderio.log.file=/tmp/x.log\"\n"
            + "IXDERIO_JVM_OPTS=\"$IXDERIO_JVM_OPTS -javaagent:" + dir + "/ixderio-plugmaker.jar\"\n"
            + "IXDERIO_JVM_OPTS=\"$IXDERIO_JVM_OPTS -Xbootclasspath/p:./ixderio-sdk.jar\"\n"
            + "IXDERIO_JVM_OPTS=\"$IXDERIO_JVM_OPTS -Dcom.ixderio.aops=com/ixderio/lg/interceptor/jdbc/jdbc.aal\"\n"
            + "IXDERIO_CP=\"./ixderio-jdbc-interceptor.jar\"\n", out);
    }

    @Test
    public void interHelpBeforeTheInstallDirAndThreadPoolJarsGoOnTheClassPath() throws Exception {
        File dir = Files.createTempDirectory("plugmaker-install").toFile();
        new File(dir, "ixderio-sdk-dom.jar").createNewFile();
        new File(dir, "ixderio-thread-interceptor.jar").createNewFile();
        // Both jars are created empty in the install dir; the expected class-path lines name them
        // there, the second appended after ':'.
        Jvm run = Jvm.run("", Deploy.class.getName(), "-sh", "-InterHelpDom", "-thread-pool", "-installDir", dir.getPath());
        assertEquals(run.toString(), 0, run.itsExitCode);
        assertTrue(run.itsOutput, run.itsOutput.contains("IXDERIO_CP=\"" + dir + "/ixderio-sdk-dom.jar\"\n"));
        assertTrue(run.itsOutput, run.itsOutput.contains("IXDERIO_CP=\"$IXDERIO_CP:" + dir + "/ixderio-thread-interceptor.jar\"\n"));
    }

    @Test
    public void deployRefusesTwoShells() throws Exception {
        Jvm run = Jvm.run("", Deploy.class.getName(), "-sh", "-dos", "-jdbc");
        // Exit code 2 goes with the refused second shell option; the output also holds usage text.
        assertEquals(run.toString(), 2, run.itsExitCode);
        assertTrue(run.itsOutput, run.itsOutput.contains("ERROR: you have already specified -sh\n"));
        assertTrue(run.itsOutput, run.itsOutput.contains("analyzer -Dcom.ixderio.lg.interceptor.config is"));
    }

    @Test
    public void instrumentClassLoaderWrapsDefineClass() throws Exception {
        File dir = Files.createTempDirectory("plugmaker-loader").toFile();
        Jvm run = Jvm.run("", InstrumentClassLoader.class.getName(), dir.getPath());
        assertEquals(run.toString(), 0, run.itsExitCode);

        // ClassPool(true) adds the system class path, so the types named in the written class
        // resolve.
        CtClass loader = new ClassPool(true).makeClass(new FileInputStream(new File(dir, "java/lang/ClassLoader.class")));
        assertEquals("com.ixderio.plugmaker.PlugMaker$Ref", loader.getDeclaredField("IxderioPlugMaker").getType().getName());
        loader.getDeclaredMethod("getIxderioPlugMaker");
        // The descriptor of defineClass(String, byte[], int, int, ProtectionDomain) returning
        // Class; both the renamed original and the new defineClass must have it.
        String sig = "(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;";
        loader.getMethod("wrappedDefineClass___ixderio", sig);
        loader.getMethod("defineClass", sig);
    }
}
