/*
 * Produces a modified java.lang.ClassLoader class file and writes it under a given output
 * directory. main parses the arguments and can run a detection step first, then calls execute.
 * execute checks the target file, asks getInstrumentedClassLoader for the bytes and writes them.
 * getInstrumentedClassLoader finds the five-argument defineClass in the default Javassist pool and
 * passes it to declareInstrumentation, which renames it and adds a new defineClass. The new
 * defineClass sends the class bytes through the plug maker before calling the renamed original. A
 * non-zero code from execute becomes the process exit status.
 */
package com.ixderio.plugmaker;

import com.ixderio.javassist.CannotCompileException;
import com.ixderio.javassist.ClassPool;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.CtField;
import com.ixderio.javassist.CtMethod;
import com.ixderio.javassist.CtNewMethod;
import com.ixderio.javassist.LoaderClassPath;
import com.ixderio.javassist.NotFoundException;
import com.ixderio.sdk.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;

public class InstrumentClassLoader {

	private static final String		WRAPPED_METHOD_NAME				= "wrappedDefineClass___ixderio";
	private static final String		GET_PM_METHOD_NAME				= "getIxderioPlugMaker";
	private static final String		CREATE_PM_METHOD_NAME				= "createIxderioPlugMaker";
	private static final String		PLUGMAKER_CLASS_NAME			= InstrumentClassLoader.class.getPackage().getName() + ".PlugMaker";
	private static final String		PLUGMAKER_REF_CLASS_NAME			= PLUGMAKER_CLASS_NAME + "$Ref";
	private static final String		PLUGMAKER_FIELD_NAME			= "IxderioPlugMaker";


	/**
	 * Read once from the system property com.ixderio.plugmaker.legacy; when true, the generated
	 * defineClass calls the static PlugMaker.instrument instead of a per-loader Ref.
	 */
	private static boolean		useLegacyAlgorithm				= Boolean.getBoolean("com.ixderio.plugmaker.legacy");

	/**
	 * The generated bodies pass $1 to $5 by position, so method must be defineClass(String,
	 * byte[], int, int, ProtectionDomain); $0 is the loader itself, given to instrument as its
	 * first argument.
	 */
	private static void declareInstrumentation(CtClass cc, CtMethod method) throws NotFoundException, CannotCompileException {
		if (useLegacyAlgorithm)
		{
			// Renaming first frees the name defineClass for the replacement, and the new body
			// reaches the original under the wrapped name.
			method.setName(WRAPPED_METHOD_NAME);

			// A null from instrument means the class is unchanged, so the original bytes and
			// offsets pass through; otherwise the whole new array is used with offset 0 and its
			// full length.
			String body = "{\n" + "  byte[] newBytes = " + PLUGMAKER_CLASS_NAME + ".instrument($0, $1, $2, $3, $4);\n" + "  if (newBytes == (byte[]) null) {\n" + "    return "
				+ WRAPPED_METHOD_NAME + "($1, $2, $3, $4, $5);\n" + "  } else {\n" + "    return " + WRAPPED_METHOD_NAME
				+ "($1, newBytes, 0, newBytes.length, $5);\n" + "  }\n" + "}"; 

			CtMethod defineMethod = CtNewMethod.make(method.getReturnType(), "defineClass", method.getParameterTypes(), method.getExceptionTypes(), body, cc);

			defineMethod.setModifiers(method.getModifiers());
			
			cc.addMethod(defineMethod);
		}
		else
		{
			// Each loader gets its own Ref in a private transient field, added before the methods
			// whose bodies read it.
			CtClass ctRef = ClassPool.getDefault().get(PLUGMAKER_REF_CLASS_NAME);
			CtField field = new CtField(ctRef, PLUGMAKER_FIELD_NAME, cc); 
			field.setModifiers(Modifier.PRIVATE | Modifier.TRANSIENT);
			cc.addField(field);
			// The three methods are added with empty bodies and their bodies are set only at the
			// end, because they call each other by name and each must exist in cc before a body
			// naming it is compiled.
			CtMethod createMethod = CtNewMethod.make(CtClass.voidType, CREATE_PM_METHOD_NAME, null, null, null, cc); 
			// Synchronized so only one thread per loader builds the Ref; the body repeats the null
			// check that getMethod makes without a lock.
			createMethod.setModifiers(Modifier.PRIVATE | Modifier.FINAL | Modifier.SYNCHRONIZED);
			cc.addMethod(createMethod);
			CtMethod getMethod = CtNewMethod.make(ctRef, GET_PM_METHOD_NAME, null, null, null, cc);
			getMethod.setModifiers(Modifier.PRIVATE | Modifier.FINAL);
			cc.addMethod(getMethod);
			method.setName(WRAPPED_METHOD_NAME);
			CtMethod defineMethod = CtNewMethod.make(method.getReturnType(), "defineClass", method.getParameterTypes(), method.getExceptionTypes(), null, cc);
			defineMethod.setModifiers(method.getModifiers());
			cc.addMethod(defineMethod);

			// Chains the new Ref to the parent loader's Ref, fetched by calling the injected get
			// method on the parent, which recurses up the hierarchy; a null parent gives a null
			// parent Ref.
			createMethod.setBody(
				"{\n"
				+ "  if (" + PLUGMAKER_FIELD_NAME + " == null)\n"
				+ "  {\n"
				+ "  \tClassLoader\tparentCL = getParent();\n"
				+ "  \t" + PLUGMAKER_REF_CLASS_NAME + "\tparentPM;\n"
				+ "  \tif (parentCL == null)\n"
				+ "  \t\tparentPM = null;\n"
				+ "  \telse\n"
				+ "  \t\tparentPM = parentCL." + GET_PM_METHOD_NAME + "();\n"
				+ "  \t" + PLUGMAKER_FIELD_NAME + " = new " + PLUGMAKER_REF_CLASS_NAME + "(parentPM);\n"
				+ "  }\n"
				+ "}"
			);
			getMethod.setBody(
				"{\n"
				+ "  if (" + PLUGMAKER_FIELD_NAME + " == null)\n"
				+ "  \t" + CREATE_PM_METHOD_NAME + "();\n"
				+ "  return " + PLUGMAKER_FIELD_NAME + ";\n"
				+ "}"
			);
			defineMethod.setBody(
				"{\n"
				+ "  " + PLUGMAKER_REF_CLASS_NAME + " pm = " + GET_PM_METHOD_NAME + "();\n"
				+ "  byte[] newBytes = pm.instrument($0, $1, $2, $3, $4);\n"
				+ "  if (newBytes == (byte[]) null) {\n" + "    return " + WRAPPED_METHOD_NAME + "($1, $2, $3, $4, $5);\n" + "  } else {\n"
				+ "    return " + WRAPPED_METHOD_NAME + "($1, newBytes, 0, newBytes.length, $5);\n"
				+ "  }\n"
				+ "}"
			);
		}
	}

	/**
	 * Returns null if the class already has the wrapped method, and exits the process with code 3
	 * if no matching defineClass exists.
	 */
	public static byte[] getInstrumentedClassLoader() throws NotFoundException, IOException, CannotCompileException {
		ClassPool pool = ClassPool.getDefault();

		// Make the classes visible to the current thread's context class loader available to the pool
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		pool.insertClassPath(new LoaderClassPath(cl));

		// Locate the ClassLoader class and the defineClass method
		CtClass cc = pool.get(ClassLoader.class.getName());
		CtMethod[] ms = cc.getDeclaredMethods();

		CtMethod method = null;
		for (int i = 0; i < ms.length; i++) {
			String name = ms[i].getName();
			if ("defineClass".equals(name)) {
				CtClass[] pTypes = ms[i].getParameterTypes();
				// Only the overload taking exactly (String, array, int, int, ProtectionDomain)
				// qualifies; the second parameter is checked only as an array.
				if (pTypes.length != 5) {
					continue;
				}
				if (!pTypes[0].getName().equals("java.lang.String")) {
					continue;
				}
				if (!pTypes[1].isArray()) {
					continue;
				}
				if (!pTypes[2].getName().equals("int")) {
					continue;
				}
				if (!pTypes[3].getName().equals("int")) {
					continue;
				}
				if (!pTypes[4].getName().equals("java.security.ProtectionDomain")) {
					continue;
				}
				method = ms[i];
			} else if (WRAPPED_METHOD_NAME.equals(name)) {
				Log.WARNING.log("Ixderio has already instrumented the class loader.");
				return null;
			}
		}
		if (method == null) {
			Log.ERROR.log("Ixderio could not recognize this class loader implementation.");
			System.exit(3);
		}

		// Rename the original defineClass to a wrapped name and add a defineClass version
		declareInstrumentation(cc, method);
		
		return cc.toBytecode();
	}

	/**
	 * Returns 0 on success or when already instrumented, 2 if an existing target is not writable,
	 * 5 if generation throws and 6 if writing fails. An unwritable parent directory is only logged
	 * and the write is still attempted.
	 */
	public static int execute(String directory) {
		// For directory "out" on a system using '/', this gives out/java/lang/ClassLoader.class.
		String filename = directory + File.separatorChar + "java" + File.separatorChar + "lang" + File.separatorChar
				+ "ClassLoader.class";
		File file = new File(filename);
		if (file.exists()) {
			if (!file.canWrite()) {
				Log.ERROR.log("Cannot write to existing file: ", file.getAbsolutePath());
				return 2;
			}
		} else {
			File parent = file.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}
			if (!parent.canWrite()) {
				Log.ERROR.log("Cannot write to parent directory: ", parent.getAbsolutePath());
			}
		}
		byte[] b;
		try {
			b = getInstrumentedClassLoader();
			if (b == null) {
				return 0;
			}
		} catch (Throwable t) {
			Log.ERROR.log("Unexpected exception caught during instrumentation: ", t.getMessage(), t);
			return 5;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(b);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Log.ERROR.log("Unexpected exception caught while writing class file: ", e.getMessage(), e);
			return 6;
		}
		Log.INFO.log("Class loader instrumented successfully.");
		return 0;
	}

	private static void usage() {
		Log.INFO.log("Usage: java " + InstrumentClassLoader.class.getName() + " [-detect]? <output directory>");
		System.exit(1);
	}

	/**
	 * Logging goes to the console only. Valid forms are a single directory or -detect followed by
	 * a directory; anything else prints usage and exits with 1.
	 */
	public static void main(String[] args) {
		System.getProperties().remove("com.ixderio.log.file");
		System.setProperty("com.ixderio.log.console", "true");
		if (args.length == 0) {
			usage();
			return;
		}
		if (args.length > 2) {
			usage();
			return;
		}
		String directory = null;
		boolean detect = false;
		if (args.length == 1) {
			directory = args[0];
		} else if (args.length == 2) {
			if (!args[0].equals("-detect")) {
				usage();
				return;
			}
			detect = true;
			directory = args[1];
		}
		if (detect) {
			// A non-zero detect result becomes the exit code and no file is written.
			int code = Instrument.detect();
			if (code != 0) {
				System.exit(code);
				return;
			}
		}
		int code = execute(directory);
		if (code != 0) {
			System.exit(code);
		}
	}
}
