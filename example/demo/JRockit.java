package demo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import com.bea.jvm.ClassPreProcessor;

/**
 * Plays JRockit's part, which no JVM here has: creates the class named by the first argument, as
 * -Xmanagement:class= does, then runs the main class named by the second through a class loader
 * that hands each class's bytes, by its internal name, to that pre-processor before defining it.
 */
public class JRockit extends ClassLoader {

    private final ClassPreProcessor itsPreProcessor;

    private JRockit(ClassPreProcessor preProcessor) {
        // The JDK's own classes come from the parent; this loader defines the class path's others.
        super(ClassLoader.getSystemClassLoader().getParent());
        itsPreProcessor = preProcessor;
    }

    /**
     * Resources come from the system class loader, so class files on the class path are found even
     * though the parent is the JDK's own loader.
     */
    protected URL findResource(String name) {
        return ClassLoader.getSystemResource(name);
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // PlugMaker's own classes and the stand-in come from the class path's loader, which created
        // the pre-processor, as on JRockit: a second copy here would not be the pre-processor's types.
        if (name.startsWith("com.ixderio.") || name.startsWith("com.bea.jvm.")) {
            return ClassLoader.getSystemClassLoader().loadClass(name);
        }
        String internalName = name.replace('.', '/');
        byte[] bytes;
        // Class bytes are read by internal name, e.g. demo.Greeter from demo/Greeter.class.
        try (InputStream in = getResourceAsStream(internalName + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        // The pre-processor gets the slash-separated name; a null result keeps the bytes as read.
        byte[] processed = itsPreProcessor.preProcess(this, internalName, bytes);
        if (processed != null) {
            bytes = processed;
        }
        return defineClass(name, bytes, 0, bytes.length);
    }

    public static void main(String[] args) throws Exception {
        // args[0] needs a no-argument constructor; args[1] is the main class, and everything from
        // index 2 goes to its main.
        ClassPreProcessor preProcessor = (ClassPreProcessor) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String[] mainArgs = Arrays.copyOfRange(args, 2, args.length);
        // The cast to Object passes mainArgs as one argument instead of spreading it as varargs.
        new JRockit(preProcessor).loadClass(args[1]).getMethod("main", String[].class).invoke(null, (Object) mainArgs);
    }
}
