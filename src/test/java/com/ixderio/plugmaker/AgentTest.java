package com.ixderio.plugmaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The agent as a JVM starts it: premain gets an Instrumentation, and classes of demo go through the
 * transformer that it registers, then are defined and run. agent.aal comes from
 * -Dcom.ixderio.aops, agent-v1.aal from an ixderio-jit.txt. Surefire gives this class its own JVM.
 */
public class AgentTest {

    private static ClassFileTransformer itsTransformer;
    private static File itsOutputDir;

    @BeforeClass
    public static void startAgent() throws Exception {
        // The agent writes its files here, under each class's internal path.
        itsOutputDir = Files.createTempDirectory("plugmaker-out").toFile();
        File jitDir = Files.createTempDirectory("plugmaker-jit").toFile();
        // The list names the second rule file; it is found through the context loader set below.
        Files.write(new File(jitDir, PlugMaker.IXDERIO_JIT_TXT).toPath(), "agent-v1.aal\n".getBytes("UTF-8"));
        // Everything is set before premain, so the agent started below sees it.
        System.setProperty("com.ixderio.aops", "agent.aal");
        System.setProperty("com.ixderio.instrumentation.output", itsOutputDir.getPath());
        // lgPropertiesFilterAndOutputDirectory expects demo/skipped/Quiet to come back null under
        // this filter.
        System.setProperty("com.ixderio.plugmaker.filter", "-demo.skipped.*");
        // Log messages go to LogRecorder so tests can check them.
        System.setProperty("com.ixderio.sdk.logger", LogRecorder.class.getName());
        System.setProperty("com.ixderio.sdk.logLevel", "info");

        // Instrumentation as a proxy: it keeps the transformer given to addTransformer and answers
        // null to every other call, so premain may call nothing on it that returns a primitive.
        Instrumentation inst = (Instrumentation) Proxy.newProxyInstance(AgentTest.class.getClassLoader(),
            new Class[] { Instrumentation.class }, (proxy, method, args) -> {
                if (method.getName().equals("addTransformer")) {
                    itsTransformer = (ClassFileTransformer) args[0];
                }
                return null;
            });
        Thread thread = Thread.currentThread();
        ClassLoader context = thread.getContextClassLoader();
        // The jit directory is visible only through the context loader while premain runs, and the
        // old loader comes back even if premain throws.
        thread.setContextClassLoader(new URLClassLoader(new URL[] { jitDir.toURI().toURL() }, context));
        try {
            JDK15PlugMaker.premain(null, inst);
        } finally {
            thread.setContextClassLoader(context);
        }
    }

    @Test
    public void premainRegistersATransformerThatInstrumentsLoadingClasses() throws Exception {
        assertTrue(itsTransformer instanceof JDK15PlugMaker);
        Object greeter = newInstance("demo.Greeter");
        String out = output(() -> call(greeter, "greet", "you"));
        assertEquals("before greet you\ntrace greet\n", out);
        // The instrumented method still returns its own result.
        assertEquals("Hello, you", call(greeter, "greet", "you"));
    }

    @Test
    public void bothConfigurationSourcesAreRead() throws Exception {
        // Each class should carry the $IXDERIO$ field, one per configuration source.
        assertNotNull(new Loader(false).loadClass("demo.Greeter").getDeclaredField("$IXDERIO$"));
        assertNotNull(new Loader(false).loadClass("demo.Account").getDeclaredField("$IXDERIO$"));
    }

    @Test
    public void classBlockRulesApply() throws Exception {
        Class<?> c = new Loader(false).loadClass("demo.Greeter");
        Object[] greeter = new Object[1];
        // newInstance runs the constructor, so constructor rules print here; the array lets the
        // lambda hand the instance out.
        assertEquals("before new\nnew Greeter\n", output(() -> greeter[0] = c.newInstance()));
        // The first call only checks that the exception passes through; the second one records the
        // output.
        try {
            call(greeter[0], "fail");
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals("thrown in fail()\nfinally\n", output(() -> {
            try {
                call(greeter[0], "fail");
            } catch (IllegalStateException expected) {
            }
            return null;
        }));
        // The added finalize code runs ahead of the class's own.
        assertEquals("added finalize\nown finalize\n", output(() -> call(greeter[0], "finalize")));
        assertEquals("own hello\n", output(() -> call(greeter[0], "hello")));
        assertEquals(8, call(greeter[0], "twice", 4));
        assertTrue(Cloneable.class.isAssignableFrom(c));
        // Public and transient both come from the rules.
        assertEquals(Modifier.PUBLIC | Modifier.TRANSIENT, c.getDeclaredField("calls").getModifiers());
        call(greeter[0], "setnick", "bob");
        assertEquals("bob", call(greeter[0], "getnick"));
    }

    @Test
    public void wrapAndIfConditions() throws Exception {
        Object greeter = newInstance("demo.Greeter");
        // Each insertBefore goes in front of the code that earlier rules inserted.
        assertEquals("if or\nif and\n", output(() -> call(greeter, "count", 2)));
        // The wrap turns 2 into 3.
        assertEquals(3, call(greeter, "count", 2));
    }

    @Test
    public void existingMethodIsNotAnError() throws Exception {
        LogRecorder.MESSAGES.clear();
        newInstance("demo.Greeter");
        assertTrue(LogRecorder.has(3, "demo.Greeter already has a method called hello"));
        assertFalse(LogRecorder.MESSAGES.toString(), LogRecorder.has(1, ""));
    }

    @Test
    public void statementRulesApply() throws Exception {
        Class<?> c = new Loader(false).loadClass("demo.Account");
        Object account = c.newInstance();
        assertEquals("v1 before 5\nv1 after\n", output(() -> call(account, "deposit", 5)));
        assertEquals("v1 if\n", output(() -> call(account, "balance")));
        assertEquals(50, call(account, "balance"));
        assertEquals("v1 thrown\nv1 finally\n", output(() -> {
            try {
                call(account, "withdraw", 100);
                fail();
            } catch (IllegalArgumentException expected) {
            }
            return null;
        }));
        assertEquals("v1 finalize\n", output(() -> call(account, "finalize")));
        assertEquals(5, call(account, "bonus"));
        assertTrue(Cloneable.class.isAssignableFrom(c));
        assertEquals(Modifier.PUBLIC, c.getDeclaredField("count").getModifiers());
        call(account, "setowner", "ann");
        assertEquals("ann", call(account, "getowner"));
    }

    @Test
    public void instanceOfTemplateReachesDeclaredAndInheritedMethods() throws Exception {
        Object own = newInstance("demo.OwnTask");
        // The template reaches a method declared in the class and one inherited from its base.
        assertEquals("runnable run\nown run\n", output(() -> call(own, "run")));
        Object inherited = newInstance("demo.Task");
        assertEquals("runnable run\nbase run\n", output(() -> call(inherited, "run")));
    }

    @Test
    public void allMethodsOfInterfaceTakeEveryPathToTheTarget() throws Exception {
        Object api = newInstance("demo.ApiImpl");
        assertEquals("service call\nservice after call\n", output(() -> call(api, "call", "x")));
        assertEquals("", output(() -> call(api, "ping")));
    }

    @Test
    public void contextsOnTwoThreadsTakeEachNumberOnce() throws Exception {
        // Two threads taking a million numbers each must move the static counter by exactly
        // 2000000; a lost update fails the test. Nothing else may take numbers meanwhile.
        int start = ContextImpl.itsCounter;
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            ContextImpl context = new ContextImpl(null, null, null, null);
            threads[t] = new Thread(() -> { for (int i = 0; i < 1000000; i++) context.getUniqueNumber(); });
            threads[t].start();
        }
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(start + 2000000, ContextImpl.itsCounter);
    }

    @Test
    public void aSecondThreadOnANewLoaderWaitsForItsRules() throws Exception {
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The creator initializes the parent's PlugMaker, and reads its lg.properties, after the
        // child's PlugMaker is in the map and before it is initialized.
        ClassLoader parent = new ClassLoader(AgentTest.class.getClassLoader()) {
            public InputStream getResourceAsStream(String name) {
                if (name.endsWith("lg.properties") && entered.getCount() > 0) {
                    entered.countDown();
                    try {
                        // The wait is bounded, so the creator goes on after a second even without
                        // the count-down.
                        done.await(1, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                }
                return super.getResourceAsStream(name);
            }
        };
        ClassLoader child = new ClassLoader(parent) { };
        byte[] original = new Loader(false).bytes("demo.Greeter");
        Thread creator = new Thread(() -> {
            try {
                itsTransformer.transform(child, "demo/Greeter", null, null, original);
            } catch (Exception e) {
            }
        });
        creator.start();
        // Once the creator is inside the parent's setup, a second transform on the same loader
        // must wait for the rules and still return bytes.
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        byte[] second = itsTransformer.transform(child, "demo/Greeter", null, null, original);
        // Counted down only after the second transform returns; until then the creator's
        // one-second wait releases it.
        done.countDown();
        creator.join();
        assertNotNull(second);
    }

    @Test
    public void rulesAreAppliedOnce() throws Exception {
        Loader loader = new Loader(false);
        byte[] original = loader.bytes("demo.Greeter");
        byte[] first = itsTransformer.transform(loader, "demo/Greeter", null, null, original);
        // ISO-8859-1 maps each byte to one char, so the field name can be searched in the class
        // bytes.
        assertTrue(new String(first, "ISO-8859-1").contains("$IXDERIO$"));
        // The same input gives the same output.
        assertArrayEquals(first, itsTransformer.transform(loader, "demo/Greeter", null, null, original));
        // Bytes that already carry the rules come back null and log a mismatching MD5.
        assertNull(itsTransformer.transform(loader, "demo/Greeter", null, null, first));
        assertTrue(LogRecorder.has(1, "mismatching MD5"));
    }

    @Test
    public void lgPropertiesFilterAndOutputDirectory() throws Exception {
        Loader off = new Loader(true);
        // instrument=false in lg.properties switches that loader off, so its classes come back
        // null.
        assertNull(itsTransformer.transform(off, "demo/Greeter", null, null, off.bytes("demo.Greeter")));
        Loader on = new Loader(false);
        assertNull(itsTransformer.transform(on, "demo/skipped/Quiet", null, null, on.bytes("demo.skipped.Quiet")));

        on.loadClass("demo.Account");
        assertTrue(new File(itsOutputDir, "demo/Account.class").isFile());
        // Both the instrumented class and the bytes as read (.ori) are written.
        assertTrue(new File(itsOutputDir, "demo/Account.ori.class").isFile());
        // Eight bytes that are no class file give null, a .bad.class copy and a .plugmaker.txt.
        assertNull(itsTransformer.transform(on, "demo/Broken", null, null, new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }));
        assertTrue(new File(itsOutputDir, "demo/Broken.bad.class").isFile());
        assertTrue(new File(itsOutputDir, "demo/Broken.plugmaker.txt").isFile());
    }

    @Test
    public void unresolvableWeblogicWrapperIsNoFailure() throws Exception {
        LogRecorder.MESSAGES.clear();
        Loader loader = new Loader(false);
        // Greeter's bytes under a weblogic/jdbc/wrapper name give null, no level-1 message and no
        // .bad.class.
        assertNull(itsTransformer.transform(loader, "weblogic/jdbc/wrapper/Stub", null, null, loader.bytes("demo.Greeter")));
        assertFalse(LogRecorder.MESSAGES.toString(), LogRecorder.has(1, ""));
        assertFalse(new File(itsOutputDir, "weblogic/jdbc/wrapper/Stub.bad.class").exists());
    }

    /**
     * Defines the classes of demo itself, with the bytes that the agent's transformer returns.
     */
    static class Loader extends ClassLoader {
        private final boolean itIsOff;

        Loader(boolean instrumentationOff) {
            super(AgentTest.class.getClassLoader());
            itIsOff = instrumentationOff;
        }

        byte[] bytes(String name) throws Exception {
            // Read from the parent, so these are the class path's bytes before any transform.
            InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
            return ClassFile.readAllBytes(name, in);
        }

        /**
         * Only demo classes are defined here, through the transformer; others go to the parent.
         * The lock keeps two threads from defining one class twice.
         */
        protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (!name.startsWith("demo.")) {
                return super.loadClass(name, resolve);
            }
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    byte[] b = bytes(name);
                    byte[] t = itsTransformer.transform(this, name.replace('.', '/'), null, null, b);
                    // A null from the transformer means the bytes stay as read.
                    b = t == null ? b : t;
                    c = defineClass(name, b, 0, b.length);
                } catch (Exception e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            return c;
        }

        public InputStream getResourceAsStream(String name) {
            // When off, lg.properties reads instrument=false for this loader only.
            if (itIsOff && name.endsWith("lg.properties")) {
                return new ByteArrayInputStream("instrument=false".getBytes());
            }
            return super.getResourceAsStream(name);
        }
    }

    private static Object newInstance(String name) throws Exception {
        return new Loader(false).loadClass(name).newInstance();
    }

    /**
     * Calls the first method of that name, declared or inherited, and throws what it throws.
     */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Superclasses are searched too; the first match by name and argument count wins, whatever
        // the parameter types.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Rethrows the method's own exception; a cause that is an Error fails this
                        // cast.
                        throw (Exception) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * What the call prints on System.out from this thread (finalizers print too), with '\n' line
     * ends.
     */
    static String output(Callable<?> call) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Thread caller = Thread.currentThread();
        // Only bytes written from the calling thread are kept, so a finalizer printing on its own
        // thread stays out.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                if (Thread.currentThread() == caller) {
                    buf.write(b);
                }
            }
        }, true));
        try {
            call.call();
        } finally {
            System.setOut(out);
        }
        // Platform line ends become '\n' so the expected strings hold everywhere.
        return buf.toString().replace(System.lineSeparator(), "\n");
    }
}
