package com.ixderio.plugmaker;

import com.ixderio.javassist.ClassPool;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.CtField;
import com.ixderio.javassist.LoaderClassPath;
import com.ixderio.javassist.NotFoundException;
import com.ixderio.javassist.SerialVersionUID;
import com.ixderio.plugmaker.classfilter.ClassFilterCompiler;
import com.ixderio.plugmaker.classfilter.ClassFilterMatcher;
import com.ixderio.sdk.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * An instance of <code>PlugMaker</code> is associated with a single
 * <code>ClassLoader</code> instance.  This instance will engineer instrumentation
 * code for any class that is passed to it for analysis (via a call to
 * {@link #instrument(ClassLoader, String, byte[], int, int)}) if it determines
 * that such a class requires some form of instrumentation.
 */
public class PlugMaker implements Log, IPlugMakerRef
{
	/**
	 * Exclusion pattern for runtime-generated reflection stubs. It is added to the class filter
	 * only when the instrumentReflectionGeneratedClasses property is false.
	 */
	private static final String RUNTIME_GENERATED_STUBS_PATTERN = "-sun.reflect.Generated*";
	/**
	 * Classes defined through a loader of this class name are handled by the instance that belongs
	 * to the loader's parent (see instrument).
	 */
	private static final String SUN_DELEGATE_CL_NAME            = "sun.reflect.DelegatingClassLoader";
	/**
	 * Compiled name filter, checked before any per-loader work and again in shouldSkip. It stays
	 * null if the static initializer fails before compile(); in that case itIsDisabled is true, so
	 * instrument returns before the filter is ever read.
	 */
	private static final ClassFilterMatcher itsClassFilter;
	
	/**
	 * The name of the configuration file to look up in the classpath.
	 */
	public  static final String                IXDERIO_JIT_TXT = "ixderio-jit.txt";
	
	
	/**
	 * PlugMaker needs this cookie in order to log error messages when a
	 * miss-configuration is encountered (WebSphere 6.1) where the InstrumentClassLoader
	 * class is being loaded instead of the class file being instrumented.
	 */
	private static final byte[] WEBSPHERE61_CLASSCOOKIE = new byte[] {74, 57, 82, 79, 77, 67, 76, 65, 83, 83, 67, 79, 79, 75, 73, 69};
	/**
	 * Returned by md5 when the MD5 algorithm is unavailable. Every class then gets the same
	 * digest, so the mismatch check in instrumentBytes can no longer tell two byte arrays apart.
	 */
	private static final byte[] NO_SUCH_ALGORITHM_MD5                   = new byte[] {-34, -83, -66, -17};
	
	
	/**
	 * This is the version of PlugMaker.
	 */
	private final static String   VERSION;
	
	/*
	 * This is a static field that PlugMaker injects into the classes that it
	 * instruments. This basically helps identify quickly that a class is already
	 * instrumented:
	 * <ol>
	 * <li>help identify normal conditions (e.g. another class loader expecting
	 *     instrumented classes is using an older version of PlugMaker)</li>
	 * <li>help identify abnomal conditions (e.g. one class is instrumented while
	 *     another class loader gets it non-instrumented)</li>
	 * </ol>
	 */
	private static final String   FINGER_PRINT_FIELD      = "$IXDERIO$";
	
	/*
	 * This flag instructs PlugMaker to spend some extra effort checking which
	 * templates apply to the classes of any class loader. Without it, this is
	 * only done for the system and boot class loaders.
	 */
	private static final boolean  itCanOptimizeInstanceOfRules = Boolean.getBoolean(
	        "com.ixderio.plugmaker.optimizeInstanceOf"
	        );
	
	/**
	 * When true, instrument returns null for every class without creating any instance. It is set
	 * when no AOP is configured or when static initialization throws.
	 */
	private static boolean        itIsDisabled             = false;
	/**
	 * AOP resource names: entries from the file come first, then entries from the property, with
	 * duplicates dropped. Each root instance copies this list into its pending list.
	 */
	private static List           itsAOPs                  = new ArrayList();
	/**
	 * Directory that receives instrumented classes and classes that failed. A null value turns all
	 * dumping off; it is set only after the directory has been confirmed to exist.
	 */
	private static File           itsDebugDir              = null;
	/**
	 * Class names read from the watchlist property, or null when that property is absent. A
	 * non-null value also makes MapFactory store instances strongly and turns on per-class
	 * logging.
	 */
	private static Set            itsWatchList             = null;
	private static boolean        itsWatchListHasWildcards = false;
	/**
	 * Makes instrument and instrumentSafely log every class they see, and forces strong map
	 * entries in MapFactory.
	 */
	private static boolean        itMustSnoop              = false;
	/**
	 * Counter behind the IDs of root instances; it is read and incremented only under the
	 * PlugMaker.class lock.
	 */
	private static int            itsNextRootUniqueID      = 0;
	/**
	 * Set only when the output directory property is present. When true, dumpBadClassFile does
	 * nothing, and dumpClassFile keeps files that already exist and writes no ".ori" copies.
	 */
	private static boolean        itIsOfflineInstrumentation;
	/**
	 * Error flag shared by all instances and never cleared. Compiler.execute exits with status 1
	 * when it is set.
	 */
	private static boolean        itHasErrors;
	/**
	 * When true, apply adds a serialVersionUID to each class it handles before running any
	 * Instrument.
	 */
	private static boolean        itMustSetSerialVersionUID;
	/**
	 * When true, initialize skips the lg.properties lookup, so a class loader cannot switch
	 * instrumentation off.
	 */
	private static boolean        itMustAlwaysInstrument = false;
	private static boolean		  itIsInstrumentingRuntimeGeneratedReflectionClasses = false;
	
	//
	// These fields exist to help the troubleshooting of possible problems
	// related to multiple versions of an agent being deployed within a
	// same application server.
	//
	private static final boolean itReportsManifestVersion;
	/**
	 * When true, instrumentBytes adds a call to displayClassVersion at the end of each rewritten
	 * class's static initializer.
	 */
	private static final boolean itReportsClassImplVersion;
	/**
	 * The order here matters: the version, the AOP list, the output directory, the watch list and
	 * the flags are set first, the filter is compiled next, and the two reporting flags are read
	 * last because their defaults depend on itMustSnoop and itsWatchList.
	 */
	static
	{
	    String ixderioVersion = null;
	    
	    try
	    {
	        try
	        {
	    	    // The build number from the product_info bundle takes precedence. If it is
	    	    // missing, the package manifest's implementation version is used instead.
	    	    ResourceBundle resources = ResourceBundle.getBundle("com/ixderio/plugmaker/product_info");
	    	    if (resources != null)
	    	    {
	    	        ixderioVersion = resources.getString("build.number");
	    	    }
	        }
	        catch (MissingResourceException mre)
	        {
	            // Well ok. Not there or not found.
	        }
	
	        if (ixderioVersion == null)
	        {
	            // getPackage can return null here; the outer catch absorbs the resulting exception
	            // and leaves the version null.
	            ixderioVersion = PlugMaker.class.getPackage().getImplementationVersion();
	        }
	    }
	    catch (Throwable t)
	    {
	        // Ignore
	    }
    
    
	    
	    if (ixderioVersion == null)
	    {
		    ERROR.log("Ixderio PlugMaker could not identify its product version.");
		    // This text becomes VERSION, which is the value written into every fingerprint field.
		    ixderioVersion = "(unknown)";
	    }
	    else
	    {
		    INFO.log("Using PlugMaker version ", ixderioVersion);
	    }
	    VERSION = ixderioVersion;
	    
	    
	    ClassFilterMatcher mustInstrument = null;

	    try
	    {
	    	
			// The file is read first. The property then adds to the same list, skipping
			// duplicates. Both are always read.
			if (loadConfigurationFile() | loadConfigurationProperty())
			{
				itIsDisabled = itsAOPs.size() == 0;
			}
			else
			{
				// Neither source produced an AOP, so instrumentation stays off for the whole
				// process.
				itIsDisabled = true;
			}
    
		    if (!itIsDisabled)
		    {
				if (DEBUG_MODE)
				{
					StringBuffer sb = new StringBuffer();
					sb.append("Instrumentation will be done with these AOPs:");
					Iterator i = itsAOPs.iterator();
					while (i.hasNext())
					{
						sb.append("\n\t").append(i.next());
					}
					DEBUG.log(sb.toString());
				}
			    
	    		String outputDir = System.getProperty("com.ixderio.instrumentation.output");
	    		if (outputDir != null)
	    		{
	    		    // Offline mode is tied to the console-logging property and takes effect only
	    		    // when an output directory is requested.
	    		    itIsOfflineInstrumentation = Boolean.getBoolean("com.ixderio.log.console");
	    		    
			    	outputDir = outputDir.trim();
			    	File dir;
			    	try
			    	{
				    	// An empty value takes a fresh temporary path. createTempFile makes a
				    	// plain file at that path, and the delete step below removes it so mkdirs
				    	// can create a directory in its place.
				    	if (outputDir.length() == 0)
				    	{
				    		dir = File.createTempFile("ixderio", "instrumentation");
				    	}
				    	else
				    	{
				    		dir = new File(outputDir);
				    	}
		    	
				    	// Unless reuse is requested, everything below the directory is deleted,
				    	// but the directory itself is kept (deleteItself is false).
				    	if (!Boolean.getBoolean("com.ixderio.instrumentation.output.reuse"))
				    	{
				    		delete(dir, false);
				    	}
				    	dir.mkdirs();
				    	
				    	if (!dir.exists() || !dir.isDirectory())
				    	{
				    		WARNING.log("Unable to create directory ", dir);
				    	}
				    	else
				    	{
				    		itsDebugDir = dir;
				    		if (DEBUG_MODE)
				    		{
				    		    DEBUG.log("Dumping instrumented classes under ", itsDebugDir);
				    		}
				    	}
			    	}
			    	catch (Throwable ex)
			    	{
			    		ERROR.log(ex);
			    	}
	    		}
	    		
	    		String watchList = System.getProperty("com.ixderio.plugmaker.watchlist");
	    		if (watchList != null)
	    		{
	    			// Tokens are stored exactly as written, spaces included, so "a.B, c.D" stores
	    			// " c.D".
	    			StringTokenizer st = new StringTokenizer(watchList, ",");
	    			while (st.hasMoreTokens())
	    			{
	    			    String className = st.nextToken();
	    			    if (itsWatchList == null)
	    			    {
	    			        itsWatchList = new HashSet();
	    			    }
	    			    itsWatchList.add(className);
	    			    DEBUG.log("Watching ", className);
	    			    // A trailing ".*" marks a prefix entry; the flag tells isInWatchList to
	    			    // try prefix matches.
	    			    if (className.endsWith(".*"))
	    			    {
	    			        itsWatchListHasWildcards = true;
	    			    }
	    			}
	    		}
		    }

			
    		// In debug mode the current directory and all system properties are logged, sorted by
    		// key.
    		if (DEBUG_MODE)
    		{
				List keys = new ArrayList(System.getProperties().keySet());
				StringBuffer sb = new StringBuffer();
				sb.append("Current directory: ").append(new File(".").getAbsolutePath()).append('\n');
				Collections.sort(keys);
				sb.append("System properties:");
				int l = keys.size();
				for (int i = 0; i < l; ++i)
				{
					String key = (String) keys.get(i);
					String value = System.getProperty(key);
					sb.append("\n\t").append(key).append("=").append(value);
				}
            	DEBUG.log(sb);
    		}
	    	
	    	// These four flags are read even when instrumentation is disabled.
	    	itMustAlwaysInstrument = Boolean.getBoolean("com.ixderio.plugmaker.alwaysInstrument");
	    	itIsInstrumentingRuntimeGeneratedReflectionClasses = Boolean.getBoolean("com.ixderio.plugmaker.instrumentReflectionGeneratedClasses");
	    	itMustSnoop = Boolean.getBoolean("com.ixderio.plugmaker.snoop");
	    	itMustSetSerialVersionUID = Boolean.getBoolean("com.ixderio.plugmaker.setSerialVersionUID");

	        // Built-in exclusions are parsed first, then the optional reflection-stub exclusion,
	        // and then the user patterns from the filter property.
	        ClassFilterCompiler filterCompiler = new ClassFilterCompiler();
            filterCompiler.parsePattern("-*$$EnhancerByCGLIB$$*");
            filterCompiler.parsePattern("-*MDBSession_weblogic_jms_client_JMSXASession*");
	        filterCompiler.parsePattern("-*PooledSession_weblogic_jms_client_WLSessionImpl*");
	        if (!itIsInstrumentingRuntimeGeneratedReflectionClasses)
	        {
	        	filterCompiler.parsePattern(RUNTIME_GENERATED_STUBS_PATTERN);
	        }
            filterCompiler.parsePatterns(System.getProperty("com.ixderio.plugmaker.filter"));
            mustInstrument = filterCompiler.compile();
	    } 
	    catch (Throwable ex)
	    {
	    	// Any failure here disables instrumentation for the whole process and leaves
	    	// itsClassFilter null.
	    	ERROR.log(ex);
	    	itIsDisabled = true;
	    }
	    
	    // The two reporting flags default to true when debugging, snooping or watching classes,
	    // and each can be overridden by its own property.
	    boolean itReports = DEBUG_MODE || itMustSnoop || itsWatchList != null;
	    itReportsManifestVersion  = getBoolean("com.ixderio.plugmaker.reportManifestVersion", itReports);
	    itReportsClassImplVersion = getBoolean("com.ixderio.plugmaker.reportClassVersion", itReports);
	    
	    itsClassFilter = mustInstrument;
	}
	
	/**
	 * Unlike Boolean.getBoolean, this falls back to the given default when the property is
	 * missing. Any value other than "true" (in any letter case) gives false, and any exception
	 * gives the default.
	 */
	private static boolean getBoolean(String name, boolean defaultValue)
	{
	    try
	    {
	        return Boolean.valueOf(System.getProperty(name, defaultValue ? "true" : "false")).booleanValue();
	    }
	    catch (Throwable t)
	    {
	        ERROR.log("Error getting value for ", name, "\n", t);
	        return defaultValue;
	    }
	}
		
	
	/**
	 * Set at the very start of initialize, so later calls return at once even when the first call
	 * exited early. MapFactory reads it to finish initializing an instance that another thread
	 * created.
	 */
	private boolean                itIsInitialized;
	/**
	 * AOP names this instance has not found yet. A loaded entry is replaced by null rather than
	 * removed, so each remaining index still matches the file index handed to the parser, and a
	 * child does not load an AOP its parent already loaded.
	 */
	private List                   itsNotYetLoadedAOPs;
	/**
	 * Maps a type name to the Instrument list that is applied to every class assignable to that
	 * type.
	 */
	private Map                    itsTemplates;
	/**
	 * Maps an exact class name to the Instrument list that is applied only to that class.
	 */
	private Map				       itsRules ;
	/**
	 * True when either rules or templates exist. It gates instrumentSafely and the allocation of
	 * the class map, MD5 map, pool and condition maps.
	 */
	private boolean                itHasRules             ;
	/**
	 * False when the root instance or an lg.properties resource switched instrumentation off for
	 * this loader.
	 */
	private boolean				   itMustInstrument       ;

	/**
	 * Template type names kept by cacheRules; each one is tested against every incoming class.
	 */
	private String[]               itsClassTemplates      ;

	/**
	 * ClassInfo cache keyed by class name. It is filled both from classes being instrumented and
	 * from class resources looked up through a loader.
	 */
	private Map                    itsClassMap            ;
	/**
	 * MD5 of each class's original byte slice, compared when the pool already holds a frozen class
	 * of that name.
	 */
	private Map                    itsMD5s                ;
	/**
	 * Pool that searches only this instance's class loader; the classes being rewritten live in
	 * it.
	 */
	private ClassPool              itsClassPool           ;

	/**
	 * Cache of class-condition results keyed by condition object and shared by every class of this
	 * loader. Like the method-condition map, it exists only when itHasRules is true.
	 */
	private Map                    itsClassConditions     ;
	private Map                    itsMethodConditions    ;
	
	/**
	 * Package key to version text built from manifests, or null when manifest reporting is off.
	 */
	private Map                    itsManifests;
	
	private String                 itsUniqueID;
	/**
	 * Next child number; it is incremented only while holding this instance's lock.
	 */
	private int                    itsNextChildUniqueID;
	
	
	// GC
	private long itsLastAccess;
	
	
	
	/**
	 * Instances come from create(), and initialize must run before any other use.
	 */
	private PlugMaker()
	{
		// This constructor is used internally.
	}
	
	
	
	/**
	 * This method pre-initializes PlugMaker by instrumenting a bootstrapping class.
	 */
	static void init()
	{
		// Reads the DummyBootstrapping.class resource and pushes it through instrument, so the
		// static state, the factory entry and the pool for PlugMaker's own loader exist before
		// real classes arrive. Every failure is only logged.
		try
		{
			String name = PlugMaker.class.getPackage().getName() + '.' + "DummyBootstrapping";
			
			InputStream in = PlugMaker.class.getResourceAsStream("DummyBootstrapping.class");
			if (in == null)
			{
				WARNING.log("UNEXPECTED - unable to find \"DummyBootstrapping.class\". PlugMaker may not be fully initialized.");
				return;
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at end of stream, which ends the copy loop.
			int count = in.read(buffer);
			while (count >= 0)
			{
				out.write(buffer, 0, count);
				count = in.read(buffer);
			}
			in.close();
			out.close();
			
			buffer = out.toByteArray();
			
			ClassLoader loader = PlugMaker.class.getClassLoader();
			// A null loader means PlugMaker was loaded by the bootstrap loader, so the system
			// loader is used instead.
			if (loader == null)
			{
				loader = ClassLoader.getSystemClassLoader();
			}

			instrument(loader, name, buffer, 0, buffer.length);
		}
		catch (Throwable ex)
		{
			ERROR.log(ex);
		}
	}
	
	
	
    /**
     * Obtain the AOPs listed in the configuration file found through the context
     * class loader.
     * @return <code>true</code> if at least one AOP is known.
     * @throws IOException
     */
    private static boolean loadConfigurationFile() throws IOException
	{
        // The resource is looked up through the context loader of the thread running the static
        // initializer.
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null)
        {
        	WARNING.log("UNEXPECTED - no context class loader found: cannot load configuration.");
        	return false;
        }
        
        // Only the first resource with this name that the loader finds is read.
        InputStream in = loader.getResourceAsStream(IXDERIO_JIT_TXT);
        if (in == null)
        {
            return false;
        }
        
        BufferedReader reader  = new BufferedReader(new InputStreamReader(in));
        StringBuffer   foundAOPs = DEBUG_MODE ? new StringBuffer() : null;
        
        try
        {
            String line = reader.readLine();
            while (line != null)
            {
                line = line.trim();
                // Lines are trimmed first; blank lines, lines starting with '#', and names already
                // in the list are skipped.
                if (!line.startsWith("#") && line.length() > 0 && !itsAOPs.contains(line))
                {
                    itsAOPs.add(line);
                    if (foundAOPs != null)
                    {
                        foundAOPs.append("\n\t").append(line);
                    }
                }
                line = reader.readLine();
            }
        }
        finally
        {
            reader.close();
        }
        
        if (foundAOPs != null)
        {
        	DEBUG.log("Found resource \"", IXDERIO_JIT_TXT, "\" with the following AOPs:", foundAOPs);
        }
        
        // Because the file is read first, true here means the file supplied at least one AOP.
        return itsAOPs.size() > 0;
    }
    
    
    
    /**
     * The list of AOPs can be passed as a comma-separated list in the system
     * property <code>com.ixderio.aops</code>.
     * @return <code>true</code> if at least one AOP is known.
     */
    private static boolean loadConfigurationProperty()
	{
	    String aops = System.getProperty("com.ixderio.aops");
	    if (aops == null)
	    {
	        return false;
	    }
	    
	    // Empty tokens between commas are skipped by StringTokenizer, but tokens are not trimmed.
	    StringTokenizer st = new StringTokenizer(aops, ",");
	    StringBuffer foundAOPs = DEBUG_MODE ? new StringBuffer() : null;
	    while (st.hasMoreTokens())
	    {
	        String aop = st.nextToken();
	        if (foundAOPs != null)
	        {
	            foundAOPs.append("\n\t").append(aop);
	        }
	        if (!itsAOPs.contains(aop))
	        {
	            itsAOPs.add(aop);
	        }
	        else if (foundAOPs != null)
	        {
	            // A duplicate still shows up in the debug listing, marked as ignored, but it is
	            // not added.
	            foundAOPs.append(" ==> ignored because duplicate.");
	        }
	    }

	    if (foundAOPs != null)
	    {
	        DEBUG.log("Found system property com.ixderio.aops with the following AOPs:", foundAOPs);
	    }
	    
	    return itsAOPs.size() > 0;
	}
	



	/**
	 * Initializes this instance for the given class loader. When <code>root</code>
	 * is given, its state (AOPs, templates and rules) is inherited. Instrumentation
	 * can be turned off for a class loader through an <code>lg.properties</code>
	 * resource.
	 * 
     * @param loader the class loader. Cannot be <code>null</code>.
     * @param root the PlugMaker of the parent class loader, or <code>null</code>.
     */
    private void initialize(ClassLoader loader, PlugMaker root)
	{
		// Repeat calls do nothing. The flag is set before any early return, so an instance that
		// switches itself off still counts as initialized.
		if (itIsInitialized)
		{
			return;
		}
		itIsInitialized = true;
		// Manifests are compiled even when instrumentation later turns out to be off, because
		// toString-based logging and version reports may use them.
		itsManifests = compileManifests(loader);
		itMustInstrument = false;
		itHasRules = false;
		
		// A root instance instruments by default and takes its ID from the global counter.
		if (root == null)
		{
			itMustInstrument = true;
			synchronized (PlugMaker.class)
			{
				itsUniqueID = "PlugMaker@" + itsNextRootUniqueID++;
			}
			if (DEBUG_MODE)
			{
				DEBUG.log("Created ", toString(), " which uses root class loader ", toString(loader));
			}
		}
		else
		{
			// Locking the root guards its child counter against concurrent child creation.
			synchronized (root)
			{
				itsUniqueID = root.toString() + '.' + root.itsNextChildUniqueID++;
			}
			if (DEBUG_MODE)
			{
				DEBUG.log("Created ", toString(), " which is a child of ", root, " and it uses class loader ", toString(loader));
			}
			// A child inherits the root's decision; when that decision is off, the child keeps
			// null maps and itHasRules false.
			itMustInstrument = root.itMustInstrument;
			if (!itMustInstrument)
			{
				// Early exit (root decided that we not have to instrument anything)
				return;
			}
		}

		// Both spellings of the resource name are tried, the one with a leading slash first.
		if (!itMustAlwaysInstrument)
		{
			// Allow the application server to turn off instrumentation.
			InputStream lgProps = loader.getResourceAsStream("/lg.properties");
			if (lgProps == null)
			{
				lgProps = loader.getResourceAsStream("lg.properties");
			}
	
			if (lgProps != null)
			{
				if (DEBUG_MODE)
				{
					DEBUG.log("/lg.properties was found in ", toString(loader));
				}
				try
				{
					Properties props = new Properties();
					props.load(lgProps);
					// Only "true", "on", "1" or "yes" keep instrumentation on; a file without the
					// "instrument" key switches it off.
					itMustInstrument = booleanValue(props.getProperty("instrument"));
				} 
				catch (IOException e)
				{
					// A read failure also switches instrumentation off for this loader.
					itMustInstrument = false;
				}
				try
				{
					lgProps.close();
				}
				catch (IOException ioe)
				{
					// just ignore
				}
				
				if (!itMustInstrument)
				{
					INFO.log("Ixderio JIT instrumentation will not be instrumenting ", toString(loader));
					return;
				}
			}
		}
		

		if (root == null)
		{
			// A root instance starts from the full global AOP list and empty maps.
			itsNotYetLoadedAOPs = new ArrayList(itsAOPs);
			itsTemplates      = new HashMap();
			itsRules = new HashMap();
		}
		else
		{
			// A child starts from shallow copies of the parent's pending list and maps. loadAOP
			// copies each list before appending to it, so the parent's lists are never changed.
			itsNotYetLoadedAOPs = new ArrayList(root.itsNotYetLoadedAOPs);
			itsTemplates      = new HashMap(root.itsTemplates);
			itsRules         = new HashMap(root.itsRules);
		}
		
		// If we have a problem with loading one of these AOPs the class
		// we try to instrument will never get instrumented (so no tracing).
		loadAOPs(loader);
		
		// Without rules or templates, the class map, pool and condition maps are never allocated,
		// and instrumentSafely returns before using them.
		itHasRules = itsTemplates.size() > 0 || itsRules.size() > 0;
		
		// The class map and MD5 map are allocated before cacheRules, which fills itsClassMap while
		// checking templates.
		if (itHasRules)
		{
			// We only need to allocate this cache structure if there is
			// something to store in it.
	        itsClassMap       = new HashMap();
	        itsMD5s           = new HashMap();
	
	    	cacheRules(loader);
	    	
			itsClassConditions  = new HashMap();    	
			itsMethodConditions = new HashMap();
		}
		else if (DEBUG_MODE)
		{
			DEBUG.log(toString(), " does not have any rules to execute.");
		}
	}

    
    
    /**
     * Returns null when manifest reporting is off or when the manifests cannot be listed. Per-URL
     * failures are logged and skipped.
     */
    private Map compileManifests(ClassLoader loader)
    {
        if (!itReportsManifestVersion)
        {
            return null;
        }
        
        Map manifests = null;

        try
        {
            Enumeration urls = loader.getResources("META-INF/MANIFEST.MF");
            if (urls == null)
            {
                return null;
            }
            
            manifests = new HashMap();
            
    		while (urls.hasMoreElements())
    		{
    			try
    			{
    				InputStream in = ((URL) urls.nextElement()).openStream();
    		
    				try
    				{
    					// getEntries gives only the named sections, keyed by section name such as
    					// "a/b/"; main attributes are not read.
    					Map jarMFs = new Manifest(in).getEntries();
    					if (jarMFs != null)
    					{
    					    Iterator i = jarMFs.entrySet().iterator();
    					    while (i.hasNext())
    					    {
    					        Map.Entry entry = (Map.Entry) i.next();
        					    processAttributes(manifests, (String) entry.getKey(), (Attributes) entry.getValue());
    					    }
    					}
    				}
    				finally
    				{
    					in.close();
    				}
    			}
    			catch (Throwable t)
    			{
    				INFO.log(t);
    			}
    		}
        }
        catch (Throwable t)
        {
            INFO.log(t);
            return null;
        }
        
        return manifests;
    }
    
    
    
    /**
     * Prefers Implementation-Version over Specification-Version and skips sections that have
     * neither. When two manifests disagree on a section, both versions are kept: "1.0" and then
     * "2.0" give "1.0,2.0".
     */
    private static void processAttributes(Map manifests, String packageName, Attributes atts)
    {
        String version = atts.getValue("Implementation-Version");
        if (version == null)
        {
            version = atts.getValue("Specification-Version");
        }
        
        if (version == null)
        {
            return;
        }
        
        String previous = (String) manifests.put(packageName, version);
        if (previous == null)
        {
            return;
        }
        if (previous.equals(version))
        {
            return;
        }
        else
        {
            manifests.put(packageName, previous + ',' + version);
        }
    }



    /**
     * Appends the version found by getClassVersion in parentheses, for example "a.b.C (1.0)", or
     * returns the bare name when no version is found.
     */
    String getClassNameAndVersion(String className)
    {
        String version = getClassVersion(className);
        if (version == null)
        {
            return className;
        }
        
        return className + " (" + version + ')';
    }



    /**
     * Walks outward from the class's package to its enclosing packages. For "a.b.C" it tries
     * "a.b." and then "a."; a hit on "a." returns "1.0 from parent package a.". When no dot
     * remains, it returns null.
     */
    String getClassVersion(String className)
    {
        boolean isDirectDescendant = true;
        String name = className;
        int start = name.length();
        for (;;)
        {
            int index = name.lastIndexOf('.', start);
            if (index < 0)
            {
                return null;
            }
            String packageName = name.substring(0, index + 1);
            String version = getPackageVersion(packageName);
            if (version != null)
            {
                if (isDirectDescendant)
                {
                    return version;
                }
                
                return version + " from parent package " + packageName;
            }
            isDirectDescendant = false;
            name = packageName;
            // Moving the search start before the trailing dot makes the next lastIndexOf find the
            // previous separator. For "a.b." the start is 2, which finds the dot at index 1.
            start = Math.max(0, name.length() - 2);
        }
    }



    /**
     * Tries four key spellings in turn, because manifest section names vary. For "a.b." these are
     * "a/b/", "a.b.", "a/b" and "a.b".
     */
    private String getPackageVersion(String packageName)
    {
        if (itsManifests == null)
        {
            return null;
        }
        
        String name = packageName.replace('.', '/');
        String version = (String) itsManifests.get(name);
        if (version != null)
        {
            return version;
        }
        
        version = (String) itsManifests.get(packageName);
        if (version != null)
        {
            return version;
        }
        
        version = (String) itsManifests.get(name.substring(0, name.length() - 1));
        if (version != null)
        {
            return version;
        }
        
        version = (String) itsManifests.get(packageName.substring(0, packageName.length() - 1));
        if (version != null)
        {
            return version;
        }
        
        return null;
    }



	/**
	 * Loads the AOPs not loaded yet that the given class loader can find.
	 * @return <code>true</code> if at least one AOP was loaded.
     */
    private boolean loadAOPs(ClassLoader loader)
    {
    	// Walks the pending list from the last index to the first. A missing resource leaves its
    	// entry pending, and a failing AOP is logged, sets the error flag and also stays pending.
    	boolean loaded = false;
    	
		int i = itsNotYetLoadedAOPs.size();
		while (i-- > 0)
		{
			String aop = (String) itsNotYetLoadedAOPs.get(i);
			if (aop == null)
			{
				continue;
			}

			try
			{
				if (loadAOP(loader, aop, i))
				{
					loaded = true;
					itsNotYetLoadedAOPs.set(i, null);
				}
			}
			catch (Throwable ex)
			{
				ERROR.log(ex);
				itHasErrors = true;
			}
		}
		
		return loaded;
    }

    
    
	/**
	 * This method loads an <code>AOP</code> resource through the given class loader,
	 * parses it and merges its rules and templates into this instance.
	 * 
     * @return <code>true</code> if the resource was found, <code>false</code> otherwise.
     * @throws Exception
     */
    private boolean loadAOP(ClassLoader loader, String name, int fileIndex) throws Exception
	{
        // A missing resource returns false and merges nothing, so the name remains pending.
        InputStream aopFile = loader.getResourceAsStream(name);
        if (aopFile == null)
        {
            return false;
        }
        
        Parser parser;
        try
        {
	        if (DEBUG_MODE)
			{
				DEBUG.log("Parsing ", name, " for ", toString());
			}
            parser = Parser.create();
            // The parser receives the AOP's position in the configured list.
            parser.setFileIndex(fileIndex);
            parser.parse(aopFile);
        }
        finally
        {
            try
            {
                aopFile.close();
            }
            catch (Throwable ex)
            {
                if (DEBUG_MODE)
                {
                    WARNING.log(ex);
                }
            }
        }
        // Parse errors only raise the error flag; whatever rules and templates were parsed are
        // still merged.
        if (parser.getErrorCount() > 0)
        {
        	itHasErrors = true;
        }
        
        Map map = parser.getRules();
        if (!map.isEmpty())
        {
            // Each existing list is replaced by a fresh copy before merging. Lists shared with the
            // parent through the shallow map copy, or wrapped as unmodifiable in debug mode, are
            // therefore never appended to in place.
            Iterator i = itsRules.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                entry.setValue(new ArrayList((List) entry.getValue()));
            }
            
            i = map.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                String className = (String) entry.getKey();
                List newList = (List) entry.getValue();
                List rules = (List) itsRules.get(className);
                if (rules == null)
                {
                    rules = new ArrayList(newList);
                    itsRules.put(className, rules);
                }
                else
                {
                    rules.addAll(newList);
                }
            }
            
            // In debug mode the merged lists are made read-only, and the copying step above is
            // what lets the next merge append again.
            if (DEBUG_MODE)
            {
	            i = itsRules.entrySet().iterator();
	            while (i.hasNext())
	            {
	                Map.Entry entry = (Map.Entry) i.next();
	                entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
	            }
            }
        }
        
        // Template Instruments are regrouped by each Instrument's getClassName, so several
        // templates that name the same type end up in one list.
        map = parser.getTemplates();
        Map templates = new HashMap();
        Iterator i = map.values().iterator();
        while (i.hasNext())
        {
        	List aTemplate = (List) i.next();
        	if (aTemplate == null)
        	{
        		continue;
        	}
        	
        	int j = aTemplate.size();
        	for (int k = 0; k < j; ++k)
        	{
        		Instrument ins = (Instrument) aTemplate.get(k);
                List list = (List) templates.get(ins.getClassName());
                if (list == null)
                {
                    list = new ArrayList();
                    templates.put(ins.getClassName(), list);
                }
                list.add(ins);

        	}
        }
        
        if (!templates.isEmpty())
        {
            // Template lists get the same copy-then-merge treatment as rule lists, for the same
            // reason.
            i = itsTemplates.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                entry.setValue(new ArrayList((List) entry.getValue()));
            }
        	
            i = templates.entrySet().iterator();
            while (i.hasNext())
            {
                Map.Entry entry = (Map.Entry) i.next();
                String className = (String) entry.getKey();
                List newList = (List) entry.getValue();
                List list = (List) itsTemplates.get(className);
                if (list == null)
                {
                    list = new ArrayList(newList);
                    itsTemplates.put(className, list);
                }
                else
                {
                    list.addAll(newList);
                }
            }
        	
        	if (DEBUG_MODE)
	        {
	        	i = itsTemplates.entrySet().iterator();
	            while (i.hasNext())
	            {
	                Map.Entry entry = (Map.Entry) i.next();
	                entry.setValue(Collections.unmodifiableList((List) entry.getValue()));
	            }
	        }
        }
        
        return true;
    }



	/**
	 * Builds itsClassTemplates. Assignability is checked only for the system or boot loader, or
	 * when the optimize property is set, and never for an ILazyClassLoader. A template whose type
	 * this loader cannot find, or whose resource gives a mismatching name, is dropped. Any other
	 * failure keeps that template and stops checking, so all remaining templates are kept.
	 */
	private void cacheRules(ClassLoader loader)
	{
		boolean doIsAssignment =
			itCanOptimizeInstanceOfRules ||
			loader == ClassLoader.getSystemClassLoader() ||
			loader == BootClassLoaderRef.get();

	    // The pool has no parent pool, so class lookups go only through this loader.
	    itsClassPool = new ClassPool(null);
		itsClassPool.insertClassPath(new LoaderClassPath(loader));
        List list = new ArrayList(itsTemplates.size());
        if (loader instanceof ILazyClassLoader)
        {
        	doIsAssignment = false;
        }
        Iterator i = itsTemplates.keySet().iterator();
        while (i.hasNext())
        {
        	String className = (String) i.next();
        	if (doIsAssignment)
        	{
	        	try
	        	{
					ClassInfo info = loadClass(loader, className);
					if (info != null)
					{
						list.add(className);
					}
	        	}
	        	catch (IOException e)
	        	{
	        		if (DEBUG_MODE)
	        		{
	        			DEBUG.log("Template ", className, " does not apply for ", this);
	        		}
	        	}
	        	catch (Throwable e)
	        	{
	        		if (DEBUG_MODE)
	        		{
	        			DEBUG.log("Problem retrieving template ", className, " from ", this,
	        				".\nNote: there is no loss of functionality. This is just a debug message.", e);
	        		}
		        	list.add(className);
	        		doIsAssignment = false;
	        	}
        	}
        	else
        	{
				list.add(className);
        	}
        }
        
        itsClassTemplates = new String[list.size()];
        list.toArray(itsClassTemplates);
    }



	/**
	 * Calls {@link #instrument(IPlugMakerFactory, ClassLoader, String, byte[], int, int)}
	 */
	public static byte[] instrument(ClassLoader loader, String className, byte[] buf, int offset, int length)
	{
		// Uses MapFactory, which keeps one instance per class loader.
		return instrument(MapFactory.SINGLETON, loader, className, buf, offset, length);
	}



	/**
	 * Returns null for "leave unchanged" in every case except successful instrumentation. The
	 * global disable flag and the name filter are checked before any instance is found or created.
	 */
	private static byte[] instrument(IPlugMakerFactory factory, ClassLoader loader, String className, byte[] buf, int offset, int length)
	{
		if (itIsDisabled)
		{
			if (itMustSnoop)
			{
				DEBUG.log(className, " found in ", toString(loader), " ");
			}
			return null;
		}
		// A null class name bypasses this filter; shouldSkip applies it once the name has been
		// read from the bytecode.
		if (className != null && !itsClassFilter.mustInstrument(className))
		{
			// className would not have had any instrumentation in it anyway.
			return null;
		}
		
		// A null loader throws in the lookup below; the exception is logged and null is returned.
		PlugMaker plugMaker;
		try
		{
			// Classes defined through sun.reflect.DelegatingClassLoader are handled
			// by the PlugMaker of its parent class loader.
			if (SUN_DELEGATE_CL_NAME.equals(loader.getClass().getName()))
			{
			    ClassLoader parent = loader.getParent();
			    if (parent != null)
			    {
			        loader = parent;
			    }
			}
			
			// The factory creates and initializes the instance on first use for this loader.
			plugMaker = factory.getPlugMaker(loader);
		}
		catch (Throwable t)
		{
			ERROR.log(t);
			return null;
		}
		
		// All work for one loader is serialized on its instance, which protects the pool, the
		// caches and the condition maps.
		synchronized (plugMaker)
		{
			return plugMaker.instrumentSafely(loader, className, buf, offset, length);
		}
	}



	/**
	 * Logs the class when snooping, when watching it, or when it has no name, then returns null at
	 * once if this loader has no rules. Any exception is logged together with the class version,
	 * and the original bytes are dumped for diagnosis.
	 */
	private byte[] instrumentSafely(ClassLoader loader, String className, byte[] buf, int offset, int length)
	{
		try
		{
			if (className == null)
			{
				DEBUG.log("Unnamed class found in ", toString());
			}
			else if (itMustSnoop || itsWatchList != null && isInWatchList(className))
			{
				DEBUG.log(getClassNameAndVersion(className), " found in ", toString(), " ");
			}
			
			if (!itHasRules)
			{
				return null;
			}
			
			return instrumentBytes(loader, className, buf, offset, length);
		}
		catch (Throwable t)
		{
			String classNameAndVersion;
			if (className == null)
			{
				className = "unnamed_class";
				classNameAndVersion = className;
			}
			else
			{
				classNameAndVersion = getClassNameAndVersion(className);
			}
			ERROR.log("Problem while instrumenting ", classNameAndVersion, " for ", this, "\n", t);
			dumpBadClassFile(className, buf, offset, length, classNameAndVersion, t, this, loader);
		}
		
		return null;
	}
	
	
    
	/**
	 * Applies the matching rules and templates to the given class.
	 * 
	 * @return the instrumented bytecode, or <code>null</code> if the class is left unchanged.
     */
    private byte[] instrumentBytes(ClassLoader loader, String className, byte[] buf, int offset, int length) throws Exception
    {
		// Stages: the skip checks, parsing into a ClassInfo, collecting the matching templates and
		// rules, a repeat-visit check through the pool and MD5, building the class, applying the
		// sorted Instruments, and finally stamping the fingerprint and optionally dumping.
		// Failures up to the build stage are logged and return null.
		List templateNames = null;
		ClassInfo info;
		List rules;
		CtClass cc;
		try
		{
			// The whole array is checked, not the slice, so a zero length inside a larger buffer
			// passes this test.
			if (buf == null || buf.length == 0)
			{
				if (DEBUG_MODE)
				{
					String name;
					if (className == null)
					{
						name = "<<unknown>>";
					}
					else
					{
						name = className;
					}
						
					WARNING.log("Received empty bytecode for class " , name);
				}
				return null;
			}

			
			// The filter and the duplicate-wrapper check run before any parsing work.
			if (shouldSkip(className))
			{
				return null;
			}
			

			// loadClass parses an entire array, so a partial slice is copied first; for example
			// offset 4 and length 100 give a new 100-byte array.
			if (offset == 0 && length == buf.length)
			{
				info = loadClass(className, buf);
			}
			else
			{
				byte[] buf2 = new byte[length];
				System.arraycopy(buf, offset, buf2, 0, length);
				info = loadClass(className, buf2);
			}
			// A caller that gave no name gets the name from the bytecode, and the skip rules are
			// then applied to that name.
			if (className == null)
			{
				className = info.getClassName();
				if (DEBUG_MODE ||
					itMustSnoop ||
					itsWatchList != null && isInWatchList(className))
				{
					DEBUG.log("The class name for ", className, " had to be extracted from the bytecode." );
				}
				
				if (shouldSkip(className))
				{
					return null;
				}
			}
			else if (DEBUG_MODE && !className.equals(info.getClassName()))
			{
				DEBUG.log("Class name not matching the bytecode (\"", className, "\" versus \"", info.getClassName(), "\")." );
			}
			

			// Each template type kept by cacheRules is tested for assignability from this class.
			// An I/O failure logs the error, skips that template and sets the error flag.
			String[] templates = itsClassTemplates;
			int l = templates.length;
			for (int i = 0; i < l; ++i)
			{
				String templateName = templates[i];
				
				try
				{
					if (info.isAssignableFrom(this, loader, templateName))
					{
						if (templateNames == null)
						{
							templateNames = new ArrayList(templates.length - i);
						}
						templateNames.add(templateName);
					}
				}
				catch (IOException ex)
				{
					ERROR.log("Exception thrown while building template list for class ", className, " of ", toString(), ex);
					itHasErrors = true;
				}
			}

			// Rules match only the exact class name.
			rules = (List) itsRules.get(className);
			// With no matching rule or template, the method returns before any hashing or pool
			// work.
			if (rules == null && templateNames == null)
			{
				return null;
			}
			
			// The digest covers only the offset..offset+length slice, so it matches the value
			// stored in itsMD5s below.
			byte[] md5 = md5(buf, offset, length);
			// A frozen class of this name means its bytes were already produced by this pool.
			cc = itsClassPool.getOrNull(className);
			if (cc != null && cc.isFrozen())
			{
				// Either:
				//   1. we are being called a second time for the same instrumented class
				//   2. a multi-threaded class loader is revisiting the class we are working on
				//   3. a different class loader is reusing classes defined by the first one
				//
				// We can just find out the MD5 of the class to see if we already saw it.
				
				CtField field = findFingerPrintField(cc);
				if (field == null)
				{
					WARNING.log("Class \"", className, "\" unexpectedly missing its finger print.");
				}
				// A missing MD5 only warns. A different MD5 throws and is handled below by
				// logging, dumping and returning null.
				if (itsMD5s.get(className) == null)
				{
					WARNING.log("Class \"", className, "\" unexpectedly missing its MD5.");
				}
				else if (!Arrays.equals(md5, (byte[]) itsMD5s.get(className)))
				{
					throw new Exception("Class \"" + className + "\" unexpectedly having " +
						"mismatching MD5.");
				}
				
				// We have already seen this class.
				DEBUG.log("Class \"", className, "\" already instrumented by PlugMaker "
					+ (field != null ? field.getConstantValue() : "<<null>>")
					+ " (we are probably dealing "
					+ "with a multi-threaded class loader).");
				
				// Returns the same rewritten bytes again; stopPruning below keeps that possible
				// after the class was frozen.
				return cc.toBytecode();
			}
			
			
			// The MD5 is recorded as soon as the class is made, before the fingerprint check, so a
			// repeat call can compare against it.
			cc = itsClassPool.makeClass(new ByteArrayInputStream(buf, offset, length));
			itsMD5s.put(className, md5);
			
			// A fingerprint already present in the incoming bytes means they were instrumented
			// before they arrived.
			CtField field = findFingerPrintField(cc);
			if (field != null)
			{
				// Abnormal situation: the class was already instrumented.
				throw new Exception("Class \"" + className + "\" unexpectedly instrumented " +
					"already by PlugMaker " + field.getConstantValue() + ".");
			}
			
			// Keeps the class's full details after toBytecode freezes it, so the repeat-visit
			// branch can write it out again.
			cc.stopPruning(true);
		}
		catch (Throwable t)
		{
			// The cookie is compared against the start of the array, not the offset, and it
			// decides only which error text is logged.
			if (isWebSphereCookie(buf))
			{
				ERROR.log(
					"WebSphere not properly configured. ",
					"Refer to documentation on how to use ",
					"the -javaagent option with the more recent versions of WebSphere.",
					"Using the 'InstrumentClassLoader' approach is only for older ",
					"(pre-6.1) versions.");
			}
			else
			{
				ERROR.log("Problem while checking if ", className, " for ", toString(), " requires instrumentation.\n", t);
			}
			itHasErrors = true;
			// With a null class name this call can itself throw; instrumentSafely catches that.
			dumpBadClassFile(className, buf, offset, length, getClassNameAndVersion(className), t, this, loader);
			return null;
		}
		
		// The context carries this instance, the loader, the pool class and the parsed ClassInfo;
		// terminate runs in the finally block on every exit.
		ContextImpl context = new ContextImpl(this, loader, cc, info);
		try
		{
			// Rules come before templates in the combined list, but the sort by
			// Instrument.COMPARATOR decides the order in which they are applied.
			List list = new ArrayList();
			if (rules != null)
			{
				list.addAll(rules);
			}
			if (templateNames != null)
			{
				int j = templateNames.size();
				for (int k = 0; k < j; ++k)
				{
					String templateName = (String) templateNames.get(k);
					List aTemplate = (List) itsTemplates.get(templateName);
					if (aTemplate != null)
					{
						list.addAll(aTemplate);
					}
				}
			}

			Collections.sort(list, Instrument.COMPARATOR);
			// The result only says whether a serialVersionUID was added, and it is used only for
			// the debug message below.
			boolean isOK = apply(list, context);
			
			byte[] newBuf;
			if (!cc.isModified())
			{
				// No change.
				return null;
			}
			else if (!context.isModified())
			{
				// The pool marks the class modified, but no Instrument reported a change (for
				// example, only a serialVersionUID was added), so the original class is kept.
				if (DEBUG_MODE && !isOK)
				{
					DEBUG.log("Class erroneously marked as modified by com.ixderio.javassist: ", className);
				}
				return null;
			}
			else
			{
			    // Appends a call such as PlugMaker.displayClassVersion(a.B.class, "1.0") to the
			    // static initializer, using the fully qualified PlugMaker name. A null version is
			    // passed as the literal null.
			    if (itReportsClassImplVersion)
			    {
			        try
			        {
			            String versionMsg = getClassVersion(className);
			            try
			            {
			                String plugmakerName = PlugMaker.class.getName();
					        // Throws NotFoundException when this loader cannot see PlugMaker, in
					        // which case the call is not added.
					        cc.getClassPool().get(plugmakerName);
			        
					        StringBuffer sb = new StringBuffer(64);
					        sb.append(plugmakerName).append(".displayClassVersion(");
					        sb.append(className).append(".class, ");
					        if (versionMsg == null)
					        {
					            sb.append("null");
					        }
					        else
					        {
						        sb.append('"').append(versionMsg).append('"');
					    	}
					        sb.append(");");
							cc.makeClassInitializer().insertAfter(sb.toString(), true);
			            }
			            catch (NotFoundException e)
			            {
			                INFO.log("PlugMaker class not visible to ", className, " (", versionMsg, ") so no more class version troubleshooting information available for this class.");
			            }
			        }
			        catch (Throwable t)
			        {
			            WARNING.log(t);
			        }
			    }
			    
				// The fingerprint is a private static final String constant holding VERSION;
				// findFingerPrintField looks for it on later visits.
				CtClass fieldType = cc.getClassPool().get("java.lang.String");
				CtField field2 = new CtField(fieldType, FINGER_PRINT_FIELD, cc);
				field2.setModifiers(Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL);
				cc.addField(field2, CtField.Initializer.constant(VERSION));
				newBuf = cc.toBytecode();

				// A dump failure is logged but does not change the returned bytes.
				if (itsDebugDir != null)
				{
					try
					{
						dumpClassFile(className, buf, offset, length, newBuf);
					}
					catch (Throwable ex)
					{
						ERROR.log(ex);
					}
				}
			}
			
			return newBuf;
		}
		finally
		{
    		context.terminate();
		}
    }



	/**
	 * Returns null when the class has no field with the fingerprint name, which is the normal case
	 * for incoming bytes.
	 */
	private static CtField findFingerPrintField(CtClass cc)
	{
		try
		{
			return cc.getDeclaredField(FINGER_PRINT_FIELD);
		}
		catch (NotFoundException e)
		{
			// This is what has to happen. Most of the time, classes are not
			// instrumented already.
			return null;
		}
	}



	/**
	 * Digests only the offset..offset+length slice, never the whole array.
	 */
	private static byte[] md5(byte[] buf, int offset, int length)
	{
		try
		{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(buf, offset, length);
			return md5.digest();
		}
		catch (NoSuchAlgorithmException nsae)
		{
			return NO_SUCH_ALGORITHM_MD5;
		}
	}



	/**
	 * Verifies if the first 16 bytes of a class file match the signature used
	 * by the WebSphere InstrumentClassLoader.
	 * 
	 * <p>When WebSphere is not properly configured, the bytes we see may be those
	 * of the InstrumentClassLoader instead of the byte code of the class we are
	 * trying to instrument. This method allows PlugMaker to provide the correct
	 * diagnostic when something goes wrong with a load-time instrumentation of
	 * class files.</p>
	 * 
	 * @param buf The binary Java class file (byte code).
	 * @return <code>true</code> if it does appear WebSphere 6.1.x is
	 * at play. <code>false</code> otherwise.
	 */
	public static boolean isWebSphereCookie(byte[] buf)
	{
		// Needs an array strictly longer than the cookie and compares from index 0, so a buffer
		// exactly as long as the cookie returns false.
		if (buf == null)
		{
			return false;
		}
		
		if (buf.length <= WEBSPHERE61_CLASSCOOKIE.length)
		{
			return false;
		}
		
		for (int i = 0; i < WEBSPHERE61_CLASSCOOKIE.length; ++i)
		{
			if (buf[i] != WEBSPHERE61_CLASSCOOKIE[i])
			{
				return false;
			}
		}
		return true;
	}



	/**
	 * When troubleshooting a potential conflict between multiple versions
	 * of an Agent being simultaneously deployed on a same application server,
	 * we want to know all the details we can figure out.
	 * 
	 * @param jClass The class about to be instantiated for the first time.
	 * @param pluginVersion The plug-in's version for this very class.
	 */
	public static void displayClassVersion(Class jClass, String pluginVersion)
	{
	    // Runs inside the rewritten class's static initializer. It logs the version the runtime
	    // reports for the class's package next to the version found in manifests at
	    // instrumentation time.
	    String jvmMsg;
	    Package pkg = jClass.getPackage();
	    if (pkg == null)
	    {
	        jvmMsg = "JVM ==> unknown package";
	    }
	    else
	    {
		    String jvmVersion = pkg.getImplementationVersion();
		    if (jvmVersion == null)
		    {
		        jvmMsg = "JVM ==> unknown version";
		    }
		    else
		    {
		        jvmMsg = "JVM=" + jvmVersion;
		    }
	    }
	    
	    String pluginMsg;
	    if (pluginVersion == null)
	    {
	        pluginMsg = ", PlugMaker ==> unknown version";
	    }
	    else
	    {
	        pluginMsg = ", PlugMaker=" + pluginVersion;
	    }
	    
	    INFO.log(
	        "Loading instrumented class ", jClass.getName(), " (",
	        jvmMsg, pluginMsg, ")");
	}



	/**
	 * If the system property <code>com.ixderio.instrumentation.output</code>
	 * is defined and the instrumentation is not an offline one, this method
	 * stores the bytes of a class that could not be instrumented into the
	 * directory specified by the (system) property value, along with a text
	 * file describing the problem.
	 * 
	 * @param fileName The name of the class.
	 * @param buf The original bytecode.
	 * @param offset The offset of the bytecode in <code>buf</code>.
	 * @param length The length of the bytecode in <code>buf</code>.
	 * @param publishedClassName The class name to report.
	 * @param t The problem encountered.
	 * @param plugmaker The PlugMaker instance involved, if any.
	 * @param classLoader The class loader involved.
	 */
	private static void dumpBadClassFile(
		String fileName,
		byte[] buf,
		int offset,
		int length,
		String publishedClassName,
		Throwable t,
		PlugMaker plugmaker,
		ClassLoader classLoader
		)
	{
		// Does nothing offline or without a dump directory. Any failure here, including a null
		// name, is only warned about, so it never hides the original error.
		try
		{
			if (itIsOfflineInstrumentation)
			{
				return;
			}
			if (itsDebugDir == null)
			{
				return;
			}
			// Existing files get a numbered name: "a/B.bad.class", then "a/B.0.bad.class", then
			// "a/B.1.bad.class".
			String prefix = fileName.replace('.', '/');
			String name = prefix + ".bad.class";
			File file = new File(itsDebugDir, name);
			for (int uniqueID = 0; file.exists(); ++uniqueID)
			{
				name = prefix + '.' + uniqueID + ".bad.class";
				file = new File(itsDebugDir, name);
			}
			
			File parentDir = file.getParentFile();
			parentDir.mkdirs();
			
			if (!parentDir.exists())
			{
				WARNING.log("Unable to create the directory ", parentDir);
			}
			else if (parentDir.isDirectory())
			{
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					out.write(buf, offset, length);
				}
				finally
				{
					out.close();
				}
				
				
				// Removes the 10-character ".bad.class" suffix, so "a/B.0.bad.class" gets the
				// report file "a/B.0.plugmaker.txt".
				String pn = name.substring(0, name.length() - 10) + ".plugmaker.txt";
				File f2 = new File(itsDebugDir, pn);
				PrintWriter writer = new PrintWriter(new FileWriter(f2));
				try
				{
					writer.println(publishedClassName);
					writer.println();
					writer.println(plugmaker == null ? "No PlugMaker instance" : plugmaker.toString());
					writer.println();
					writer.println(toString(classLoader));
					writer.println();
					t.printStackTrace(writer);
				}
				finally
				{
					writer.close();
				}
			}
			else
			{
				WARNING.log(parentDir, " is a file when we expect it to be a directory.");
			}
		}
		catch (Throwable ex)
		{
			WARNING.log(ex);
		}
		
	}
	
	
	
	/**
	 * Writes the rewritten bytes under the dump directory. Outside offline mode, the original
	 * slice is written too.
	 */
	private void dumpClassFile(String fileName, byte[] buf, int offset, int length, byte[] newBuf) throws IOException
	{
		String prefix = fileName.replace('.', '/');
		String name = prefix + ".class";
		File file = new File(itsDebugDir, name);
		
		// If offline (pre-) compiling, leave existing classes alone.
		boolean mustReplace = !itIsOfflineInstrumentation || !file.exists();
		// In offline mode an existing "a/B.class" is kept, so a rerun does not overwrite classes
		// already produced.
		if (!mustReplace)
		{
			if (DEBUG_MODE)
			{
				DEBUG.log("Class already exists; leaving as is: ", file);
			}
			return;
		}

		// In normal mode an existing file gets a numbered sibling instead, for example
		// "a/B.0.class".
		for (int uniqueID = 0; file.exists(); ++uniqueID)
		{
			name = prefix + '.' + uniqueID + ".class";
			file = new File(itsDebugDir, name);
		}
		
		File parentDir = file.getParentFile();
		parentDir.mkdirs();
		
		if (!parentDir.exists())
		{
			WARNING.log("Unable to create the directory ", parentDir);
		}
		else if (parentDir.isDirectory())
		{
			FileOutputStream out = new FileOutputStream(file);

			try
			{
				out.write(newBuf);
			}
			finally
			{
				out.close();
			}
			
			if (!itIsOfflineInstrumentation)
			{
				// Removes ".class" (6 characters), so "a/B.0.class" gets the original copy
				// "a/B.0.ori.class".
				String prefix2 = name.substring(0, name.length() - 6);
				String name2 = prefix2 + ".ori.class";
				File oriFile = new File(itsDebugDir, name2);
	
				FileOutputStream out2 = new FileOutputStream(oriFile);
				
				try
				{
					out2.write(buf, offset, length);
				}
				finally
				{
					out2.close();
				}
			}
		}
		else
		{
			WARNING.log(parentDir, " is a file when we expect it to be a directory.");
		}
	}



	/**
	 * Applies the name filter, then skips a class under the wrapper prefix tested here if the pool
	 * already holds it. A null name is never skipped here.
	 */
	private boolean shouldSkip(String className) throws Exception
    {
		if (className != null)
		{
		    if (!itsClassFilter.mustInstrument(className))
		    {
		        return true;
		    }
		    
	        if (className.startsWith("weblogic.jdbc.wrapper.") && itsClassPool.getOrNull(className) != null)
	        {
	            if (DEBUG_MODE)
	            {
	            	DEBUG.log(className, " ignored. Looks like a BEA wrapper being ", "instrumented twice.");
	            }
	            
	            return true;
	        }
		}
		
		return false;
    }
	
	
	
	/**
	 * Parses the given bytes and caches the result under the name read from the bytecode,
	 * replacing any earlier entry.
	 */
	private ClassInfo loadClass(String className, byte[] buf)
	{
		ClassFile classFile = new ClassFile(className, buf);
		ClassInfo classInfo = new ClassInfo(classFile);
		itsClassMap.put(classInfo.getClassName(), classInfo);
		
		return classInfo;
	}



	/**
	 * Returns the cached ClassInfo, or loads the class resource through the loader. A missing
	 * resource returns null and is not cached, so the next call asks the loader again. A name
	 * mismatch throws IOException, which cacheRules treats as "does not apply".
	 */
	ClassInfo loadClass(ClassLoader loader, String className) throws IOException
	{
		ClassInfo classInfo = (ClassInfo) itsClassMap.get(className);
		if (classInfo != null)
		{
			return classInfo;
		}

		
		InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class");
		if (in == null)
		{
			return null;
		}
		
		ClassFile classFile = new ClassFile(className, in);
		ClassInfo classInfo2 = new ClassInfo(classFile);
		
		if (!className.equals(classInfo2.getClassName()))
		{
			throw new IOException(
				"class name found in class file does not match.\n" + className + " <--> "
					+ classInfo2.getClassName());
		}
		itsClassMap.put(className, classInfo2);
		
		return classInfo2;
	}
	
	
	
	
	/**
	 * A null list returns false. Each Instrument runs even if an earlier one failed, because
	 * failures are reported to the context. Errors reported to the context raise the shared error
	 * flag.
	 */
	private boolean apply(List list, ContextImpl context)
	{
		if (list == null)
		{
			return false;
		}
		else
		{
			boolean serialVersionUIDSet = false;
			if (itMustSetSerialVersionUID)
			{
				try
				{
					// The class is still unchanged here, so it is modified only if the call added
					// the field.
					SerialVersionUID.setSerialVersionUID(context.getCtClass());
					serialVersionUIDSet = context.getCtClass().isModified();
				}
				catch (Throwable t)
				{
					ERROR.log("Instrumentation error.  serialVersionUID will not be set for class: ", context.getCtClass().getName(), t);
				}
			}
			
			int i = 0;
			int l = list.size();
			
			while (i < l)
			{
				Instrument r = (Instrument) list.get(i++);
				try
				{
					r.instrument(context);
				}
				catch (Throwable t)
				{
					context.reportError(r, t);
				}
			}
			if (!itHasErrors && context.itHasErrors)
			{
				itHasErrors = true;
			}
			return serialVersionUIDSet;
		}
	}



	/**
	 * Returns this instance of plug maker. 
	 */
	public PlugMaker getPlugMaker() 
	{
		// Lets an instance stand as its own reference in MapFactory's map when references are
		// strong.
		return this;
	}



	/**
	 * Trims and lower-cases the value. Only "true", "on", "1" and "yes" are true, and null is
	 * false.
	 */
	private static boolean booleanValue(String value)
	{
		if (value == null)
		{
			return false;
		}
		value = value.trim();
		value = value.toLowerCase();
		return
			"true".equals(value) ||
			"on"  .equals(value) ||
			"1"   .equals(value) ||
			"yes" .equals(value);
    }



	/**
	 * Tries the exact name, then prefix entries when wildcards exist: first cutting at each '$'
	 * from the right, then at each '.'. For "a.b.C" it tries "a.b.*" and then "a.*".
	 */
	private static boolean isInWatchList(String className)
    {
        if (itsWatchList.contains(className))
        {
            return true;
        }
        if (itsWatchListHasWildcards)
        {
            String prefix = className;
            int index = prefix.lastIndexOf('$');
            while (index >= 0)
            {
                prefix = prefix.substring(0, index) + ".*";
                if (itsWatchList.contains(prefix))
                {
                    return true;
                }
                index = prefix.lastIndexOf('$', index - 1);
            }
            index = prefix.lastIndexOf('.');
            while (index >= 0)
            {
                prefix = prefix.substring(0, index) + ".*";
                if (itsWatchList.contains(prefix))
                {
                    return true;
                }
                index = prefix.lastIndexOf('.', index - 1);
            }
        }

        return false;
    }



	/**
	 * Deletes recursively. With deleteItself false the top directory survives but its contents do
	 * not. Failed deletions are ignored.
	 */
	private static void delete(File file, boolean deleteItself)
	{
		if (file.isDirectory())
		{
			File[] files = file.listFiles();
			if (files != null)
			{
				int l = files.length;
				for (int i = 0; i < l; i++)
				{
					File aFile = files[i];
					delete(aFile, true);
				}
			}
			if (deleteItself)
			{
				file.delete();
			}
		}
		else
		{
			file.delete();
		}
	}



	/**
	 * Returns null until initialize has assigned the ID.
	 */
	public String toString()
	{
		return itsUniqueID;
	}
	
	
	
	/**
	 * Prefixes "[[class name]] " when the loader's own text does not already contain its class
	 * name. If toString throws, the result is the class name, the hash code and the error message.
	 */
	public static String toString(ClassLoader loader)
	{
		try
		{
			String className = loader.getClass().getName();
			String description = loader.toString();
			return description.indexOf(className) >= 0 ? description : "[[" + className + "]] " + description;
		}
		catch (Throwable t)
		{
			return loader.getClass().getName() + '@' + loader.hashCode() + " [" + t.getMessage() + "]";
		}
	}



	/**
	 * Null means the condition has not been evaluated for this loader yet. The map exists only
	 * when itHasRules is true.
	 */
	public Boolean getClassConditionValue(Condition.Class condition)
	{
		return (Boolean) itsClassConditions.get(condition);
	}



	/**
	 * The result is cached for every later class of this loader.
	 */
	public void setClassConditionValue(Condition.Class condition, boolean value)
	{
		if (DEBUG_MODE)
		{
			DEBUG.log("Condition ", condition.getDescription(), " evaluates to ", value ? "true" : "false");
		}
		itsClassConditions.put(condition, value ? Boolean.TRUE: Boolean.FALSE);
	}



	public Boolean getMethodConditionValue(Condition.Method condition)
	{
		return (Boolean) itsMethodConditions.get(condition);
	}



	public void setMethodConditionValue(Condition.Method condition, boolean value)
	{
		if (DEBUG_MODE)
		{
			DEBUG.log("Condition ", condition.getDescription(), " evaluates to ", value ? "true" : "false");
		}
		itsMethodConditions.put(condition, value ? Boolean.TRUE: Boolean.FALSE);
	}
	
	
	
	/**
	 * In debug mode the Debug subclass is used, so that collection of an instance gets logged.
	 */
	private static PlugMaker create()
	{
		if (DEBUG_MODE)
		{
			return new Debug();
		}
		else
		{
			return new PlugMaker();
		}
	}
	
	
	
	/**
	 * An alternative factory: one Ref per loader, chained to the Ref of the parent loader. The
	 * instance is held softly, so once the garbage collector drops it, it is rebuilt and
	 * reinitialized on the next call.
	 */
	public static class Ref implements IPlugMakerFactory
	{
		SoftReference itsPlugMaker;
		Ref itsParent;

		
		public Ref(Ref parent)
		{
			// When instrumentation is disabled the parent link is left null, since instrument
			// returns before any Ref is used.
			if (itIsDisabled)
			{
				// Early out. No PlugMaker will be used. Nothing to do.
				return;
			}
			itsParent = parent;
		}

		public byte[] instrument(ClassLoader loader, String className, byte[] buf, int offset, int length)
		{
			return PlugMaker.instrument(this, loader, className, buf, offset, length);
		}


		/**
		 * An unlocked read comes first for speed; the reference is read again under the lock
		 * before a new instance is created.
		 */
		public PlugMaker getPlugMaker(ClassLoader loader)
		{
			if (itsPlugMaker == null)
			{
				// No instance created yet.
			}
			else
			{
				// Before spending some work creating an instance of PlugMaker,
				// see if we have an instance ready. We repeat below just in case.
				PlugMaker plugMaker = (PlugMaker) itsPlugMaker.get();
				if (plugMaker != null)
				{
					return plugMaker;
				}
			}
			
			synchronized (this)
			{
				PlugMaker plugMaker;
				
				if (itsPlugMaker == null)
				{
					plugMaker = null;
				}
				else
				{
					plugMaker = (PlugMaker) itsPlugMaker.get();
					if (DEBUG_MODE && plugMaker == null)
					{
						DEBUG.log("Reviving PlugMaker instance for class loader ", PlugMaker.toString(loader));
					}
				}
				
				if (plugMaker == null)
				{
					PlugMaker root;
					if (itsParent == null)
					{
						root = null;
					}
					else
					{
						// The parent Ref must belong to loader.getParent() for the inherited rules
						// to match the loader chain.
						ClassLoader parentLoader = loader.getParent();
						root = itsParent.getPlugMaker(parentLoader);
					}
					
					plugMaker = PlugMaker.create();
					// The instance is initialized before it is stored, so other threads never see
					// it half-built through this Ref.
					plugMaker.initialize(loader, root);
					itsPlugMaker = new SoftReference(plugMaker);
				}
				
				return plugMaker;
			}
		}
	}
	
	
	
	public static class Debug extends PlugMaker
	{
		public Debug() 
		{
			super();
		}
		
		/**
		 * Logs collection of a debug instance; a soft-referenced Ref or a cleared map entry can
		 * cause this.
		 */
		protected void finalize()
		{
			DEBUG.log(toString(), " has been garbage collected.");
		}
	}
	





	/**
	 * Accepts "-jars dir" (every file in the directory), "-cp dir" (the directory itself) and
	 * "-process className". Any other argument, or a bad path, exits with status 2, and an
	 * unexpected failure exits with status 1.
	 */
	public static void main(String[] args)
	{
		try
		{
			ArrayList jars = new ArrayList();
			ArrayList classesToProcess = new ArrayList();
			
			int length = args.length;
			for (int i = 0; i < length; ++i)
			{
				String arg = args[i];
				if ("-jars".equals(arg))
				{
					if (++i >= length)
					{
						usage(arg + " must be specified a directory.");
					}
					String dirPath = args[i];
					File dir = new File(dirPath);
					if (!dir.exists())
					{
						usage(dirPath + " does not exist.");
					}
					if (!dir.isDirectory())
					{
						usage(dirPath + " is not a directory.");
					}
					
					File[] files = dir.listFiles();
					if (files != null)
					{
						int l = files.length;
						for (int k = 0; k < l; ++k)
						{
							File file = files[k];
							// Every file in the directory is added, whatever its extension.
							jars.add(file.toURL());
						}
					}
				}
				else if ("-cp".equals(arg))
				{
					if (++i >= length)
					{
						usage(arg + " must be specified a directory.");
					}
					String dirPath = args[i];
					File dir = new File(dirPath);
					if (!dir.exists())
					{
						usage(dirPath + " does not exist.");
					}
					jars.add(dir.toURL());
				}
				else if ("-process".equals(arg))
				{
					if (++i >= length)
					{
						usage(arg + " must be specified a class name.");
					}
					String className = args[i];
					classesToProcess.add(className);
				}
				else
				{
					usage("Unknown argument: " + arg);
				}
			}
			
			new Compiler(jars, classesToProcess).execute();
		}
		catch (Throwable ex)
		{
			ERROR.log(ex);
			System.exit(1);
		}
	}



	/**
	 * A null message does nothing; any other message is logged and ends the process with status 2.
	 */
	private static void usage(String msg)
	{
		if (msg != null)
		{
			ERROR.log(msg);
			System.exit(2);
		}
	}



	/**
	 * Offline driver that runs instrumentation over named classes and the classes found in the
	 * given JARs.
	 */
	static class Compiler
	{
		ClassLoader itsClassLoader;
		URL[] itsUrls;
		List itsClassesToProcess;
		
		/**
		 * With no URLs, PlugMaker's own loader is used and itsUrls stays null.
		 */
		Compiler(ArrayList urlList, ArrayList classesToProcess)
		{
			if (urlList.size() == 0)
			{
				// No JAR: use the class loader of PlugMaker itself.
				itsClassLoader = Compiler.class.getClassLoader();
			}
			else
			{
				INFO.log("JAR list = ", urlList);
				itsUrls = new URL[urlList.size()];
				urlList.toArray(itsUrls);
				itsClassLoader = new URLClassLoader(itsUrls);
			}
			
			itsClassesToProcess = classesToProcess;
		}
		
		/**
		 * This instance only supplies candidate class names. instrumentClass goes through the
		 * static instrument path, whose factory keeps its own instance for the same loader.
		 */
		void execute() throws Exception
		{
			PlugMaker plugMaker = PlugMaker.create();
			plugMaker.initialize(itsClassLoader, null);

			boolean hasErrors = false;

			Iterator iter;
			// Without templates or JARs, only class names keyed in the rules are considered.
			// Otherwise every class entry in the listed JARs is too.
			if (plugMaker.itsTemplates == null || plugMaker.itsTemplates.size() <= 0 || itsUrls == null || itsUrls.length <= 0)
			{
				// Without templates or JAR files, only the classes named by the rules
				// are candidates for instrumentation.
				iter = plugMaker.itsRules.keySet().iterator();
			}
			else
			{
				// The classes named by the rules are candidates beside the JAR entries.
				Set set = new HashSet(plugMaker.itsRules.keySet());
				int length = itsUrls.length;
				for (int i = 0; i < length; i++)
				{
					URL url = itsUrls[i];
					
					// Directory URLs are skipped here; only archives are scanned for entries.
					if ("file".equals(url.getProtocol()))
					{
						String path = url.getFile();
						if (new File(path).isDirectory())
						{
							continue;
						}
					}
					
					JarInputStream jar = new JarInputStream(url.openStream());
					
					JarEntry jarEntry = jar.getNextJarEntry();
					while (jarEntry != null)
					{
						String eName = jarEntry.getName();
						// Only entries whose single dot is the one in ".class" are kept, so
						// "a/b/C.class" becomes "a.b.C" and "a/b-1.0/C.class" is skipped.
						if (eName.endsWith(".class") && eName.indexOf('.') == (eName.length() - 6))
						{
							String className = eName.substring(0, eName.length() - 6).replace('/', '.');
							set.add(className);
						}
						
						jarEntry = jar.getNextJarEntry();
					}
					jar.close();
				}
				iter = set.iterator();
			}
			
			// Explicitly named classes are processed first, and the scan below skips them so each
			// is instrumented once.
			int size = itsClassesToProcess.size();
			for (int i = 0; i < size; ++i)
			{
				hasErrors = instrumentClass((String) itsClassesToProcess.get(i)) || hasErrors;
			}
			
			while (iter.hasNext())
			{
				String className = (String) iter.next();
				if (!itsClassesToProcess.contains(className))
				{
					hasErrors = instrumentClass(className) || hasErrors;
				}
			}
			
			// Exits with status 1 on any read failure or on any error recorded in the shared flag.
			if (hasErrors || itHasErrors)
			{
				System.exit(1);
			}
		}

		
		/**
		 * Returns true only on an I/O failure; a class that is not found is just logged. The
		 * rewritten bytes are discarded here and reach disk only through dumpClassFile when the
		 * output directory property is set.
		 */
		private boolean instrumentClass(String className)
		{
			try
			{
				String resourceName = className.replace('.', '/') + ".class";
				InputStream in = itsClassLoader.getResourceAsStream(resourceName);
				if (in == null)
				{
					INFO.log(className, " not found.");
					return false;
				}
				
				byte[] buf = ClassFile.readAllBytes(resourceName, in);
				instrument(itsClassLoader, className, buf, 0, buf.length);
				
				return false;
			}
			catch (IOException e)
			{
				ERROR.log(e);
			}
			
			return true;
		}
	}



	/**
	 * This class is used as the default factory. It keeps one PlugMaker instance
	 * per class loader, at the cost of a synchronization on each call to instrument
	 * a class.
	 */
	private static final class MapFactory implements IPlugMakerFactory
	{
		/**
		 * The ref type comes from com.ixderio.plugmaker.reftype. Any unknown value, or an error
		 * while reading it, falls back to strong.
		 */
		private static final IPlugMakerFactory SINGLETON = new MapFactory();
		/**
		 * How new instances are held in the map. Strong instances are released only by the GC
		 * thread after a period without access.
		 */
		private static final int REF_TYPE_STRONG = 1;
		private static final int REF_TYPE_SOFT   = 2;
		private static final int REF_TYPE_WEAK   = 3;

		private final int itsRefType;
		/**
		 * A WeakHashMap keyed by class loader, so an entry disappears once its loader is
		 * collected; every access is synchronized on this map.
		 */
		private final Map itsPlugMakers;
		
		
		/**
		 * Reads the reftype property, where any unknown value gives strong. When disabled, it uses
		 * soft references and starts no GC thread. If the thread cannot start, strong is
		 * downgraded to soft so that entries can still be released.
		 */
		private MapFactory()
		{
			int refType;
			try
			{
				String refTypeProp = System.getProperty("com.ixderio.plugmaker.reftype", "strong");
				if ("strong".equals(refTypeProp))
				{
					refType = REF_TYPE_STRONG;
				}
				else if ("soft".equals(refTypeProp))
				{
					refType = REF_TYPE_SOFT;
				}
				else if ("weak".equals(refTypeProp))
				{
					refType = REF_TYPE_WEAK;
				}
				else
				{
					refType = REF_TYPE_STRONG;
				}
			}
			catch (Throwable t)
			{
				refType = REF_TYPE_STRONG;
			}
			
			itsPlugMakers = new WeakHashMap();
			try
			{
				if (itIsDisabled)
				{
					// Well, since it seems that PlugMaker will not be used 
					// just avoid creating one thread which will almost sit idle.
					refType = REF_TYPE_SOFT;
				}
				else
				{
					Thread t = new GC(itsPlugMakers);
					t.start();
				}
			}
			catch (Throwable t)
			{
				WARNING.log("PlugMaker unable to start its garbage collector thread.", t);
				if (refType == REF_TYPE_STRONG)
				{
				    refType = REF_TYPE_SOFT;
				}
			}
			
			itsRefType = refType;
		}
		
		
		
		/**
		 * Returns null for a null loader, which also ends the recursion through parent loaders.
		 * Creation happens under the map lock; the parent is looked up first, and initialization
		 * then runs under the instance's own lock.
		 */
		public PlugMaker getPlugMaker(ClassLoader loader)
		{
			if (loader == null)
			{
				return null;
			}
			
			PlugMaker plugMaker;
			boolean justCreated = false;
			
			synchronized (itsPlugMakers)
			{
				// In this mode the map holds PlugMaker objects directly, which also act as their
				// own references for the GC thread.
				if (itMustSnoop || itsWatchList != null)
				{
					// When snooping or watching classes, PlugMaker instances are
					// always kept as strong references.
					plugMaker = (PlugMaker) itsPlugMakers.get(loader);
					if (plugMaker == null)
					{
						justCreated = true;
						plugMaker = PlugMaker.create();
						itsPlugMakers.put(loader, plugMaker);
					}
				}
				else
				{
					IPlugMakerRef ref = (IPlugMakerRef) itsPlugMakers.get(loader);
					if (ref == null)
					{
						plugMaker = null;
					}
					else
					{
						plugMaker = ref.getPlugMaker();
						if (DEBUG_MODE && plugMaker == null)
						{
							DEBUG.log("PlugMaker instance was dropped for class loader ", PlugMaker.toString(loader));
						}
					}
					
					if (plugMaker == null)
					{
						justCreated = true;
						plugMaker = PlugMaker.create();
						itsPlugMakers.put(loader, newRef(plugMaker));
					}
				}
			}
			
			// Another thread may take the instance from the map before its creator initializes
			// it; it then initializes it too, and initialize() does the work once.
			if (justCreated || !plugMaker.itIsInitialized)
			{
				// The parent instance is obtained first so the child can copy its state during
				// initialize.
				PlugMaker parentPlugMaker = getPlugMaker(loader.getParent());
				synchronized (plugMaker)
				{
					plugMaker.initialize(loader, parentPlugMaker);
				}
			}
	
			
			// Read by the GC thread to decide when an entry has gone unused long enough to be
			// released.
			plugMaker.itsLastAccess = System.currentTimeMillis();
			
			return plugMaker;
		}
		
		
		
		/**
		 * A strong reference is the instance itself, since PlugMaker implements IPlugMakerRef.
		 */
		private IPlugMakerRef newRef(PlugMaker aPlugMaker)
		{
			switch (itsRefType)
			{
				case REF_TYPE_STRONG: return aPlugMaker;
				case REF_TYPE_SOFT: 
					return new PlugMakerSoftRef(aPlugMaker);
				case REF_TYPE_WEAK: 
					return new PlugMakerWeakRef(aPlugMaker);
				
				default: throw new RuntimeException("Should never happen.");
			}
		}
		
		
		
		/**
		 * Soft holder whose getPlugMaker returns null once the garbage collector has cleared it.
		 */
		private static class PlugMakerSoftRef extends SoftReference implements IPlugMakerRef
		{
			PlugMakerSoftRef(PlugMaker plugMaker)
			{
				super(plugMaker);
			}
			
			public PlugMaker getPlugMaker()
			{
				return (PlugMaker) get();
			}
		}
		
		
		
		private static class PlugMakerWeakRef extends WeakReference implements IPlugMakerRef
		{
			PlugMakerWeakRef(PlugMaker plugMaker)
			{
				super(plugMaker);
			}
			
			public PlugMaker getPlugMaker()
			{
				return (PlugMaker) get();
			}
		}
	}
	
	
	
	private static class GC extends Thread
	{
		/**
		 * Interval in milliseconds from the GC property, default 60000 and never below 5000.
		 */
		private static final long GC_INTERVAL =
		        Math.max(
		                5 * 1000L,
		                Long.getLong("com.ixderio.plugmaker.GC", 60 * 1000L).longValue()
		        );

		private final Map        itsPlugMakers;
		
		
		GC(Map refs)
		{
			super("PlugMaker GC");
			setDaemon(true);
			DEBUG.log("PlugMaker garbage collector executing every " + GC_INTERVAL + "ms.");
			itsPlugMakers = refs;
		}
		
		
		/**
		 * Loops forever as a daemon thread, so it does not keep the JVM alive; an error in one
		 * pass is logged and the next pass still runs.
		 */
		public void run()
		{
			for (;;)
			{
				try
				{
					sleep(GC_INTERVAL);
					gc();
				}
				catch (Throwable t)
				{
					ERROR.log(t);
				}
			}
		}



		/**
		 * Removes entries whose instance has gone more than one interval without access; Math.abs
		 * also treats a clock that moved backwards as elapsed time. Cleared soft or weak entries
		 * are left in place and are replaced on the next lookup. A removed loader gets a new,
		 * reinitialized instance on its next class.
		 */
		private void gc()
		{
			long now = System.currentTimeMillis();
			int size;
			synchronized (itsPlugMakers)
			{
				size = itsPlugMakers.size();
				if (size == 0)
				{
					DEBUG.log("PlugMaker instances already garbage collected.");
				}
				else
				{
					DEBUG.log("PlugMaker garbage collector running for " + size + " entries.");
					
					Iterator iter = itsPlugMakers.entrySet().iterator(); 
					while (iter.hasNext())
					{
						Map.Entry entry = (Map.Entry) iter.next();
						IPlugMakerRef ref = (IPlugMakerRef) entry.getValue();
						if (ref == null)
						{
							continue;
						}
						
						PlugMaker plugMaker = ref.getPlugMaker();
						if (plugMaker == null)
						{
							// Soft or weak reference already cleared.
							continue;
						}

						long timeDiff = now - plugMaker.itsLastAccess;
						if (Math.abs(timeDiff) > GC_INTERVAL)
						{
							iter.remove();
							DEBUG.log(plugMaker.toString(), " reference was released.");
						}
					}
					
					
					size = itsPlugMakers.size();
					if (size > 0)
					{
						DEBUG.log("PlugMaker garbage collector still has " + size + " entries.");
					}
					else
					{
						DEBUG.log("All PlugMaker instances were garbage collected.");
					}
				}
			}
		}
	}
}
