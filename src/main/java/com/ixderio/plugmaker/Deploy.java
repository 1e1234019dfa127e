/*
 * Builds the JVM options and classpath that a launcher needs to run an application with the
 * instrumentation agent and the chosen interceptors, and prints them on standard output as shell
 * assignments or numbered wrapper properties. main creates a Deploy and calls process, which
 * parses switches into flags and options, turns each flag into weighted AOP rule files and jar
 * entries, then picks profile or legacy mode from the detected JVM type and from whether the agent
 * jar exists under the install dir. Both modes fill the shared itsJvmArgs list and sorted sets,
 * then hand them to the selected IShell for printing. Subclasses hook in through the protected
 * no-op methods. Failures exit with status 1, usage errors with 2.
 */
package com.ixderio.plugmaker;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Cross-platform deployment of PlugMaker.
 * TODO: Document the various environment variables that are needed.
 */
public class
Deploy
{
	/**
	 * The catch here mainly covers the constructor, such as a failure in Instrument.detect,
	 * because process already catches and reports everything thrown after construction.
	 */
	public static void
	main(String[] args)
	{
		try {
			new Deploy().process(args);
		}catch (Throwable main_throwable) {
			main_throwable.printStackTrace();
			System.exit(1);
		}
	}//main(String[])

	/**
	 * All four sets order entries by weight, then by text, through WEIGHED_OBJECT_COMPARATOR, so
	 * the output order does not depend on the order of add calls. An entry with the same weight
	 * and text is stored once, while the same text at two weights is stored twice. itsJvmType is
	 * fixed here, so every later branch sees one value.
	 */
	protected
	Deploy()
	{
		itsAops                   = new TreeSet(WEIGHED_OBJECT_COMPARATOR);
		itsClasspath              = new TreeSet(WEIGHED_OBJECT_COMPARATOR);
		itsAppendXbootClasspath   = new TreeSet(WEIGHED_OBJECT_COMPARATOR);
		itsPrependXbootClasspath  = new TreeSet(WEIGHED_OBJECT_COMPARATOR);
		itsJvmArgs                = new ArrayList();
		itsJvmType                = Instrument.detect();
	}//Deploy()

	/**
	 * Parsing must finish first: it settles the shell and the install dir that every later step
	 * uses. displayUsage exits the process, so the steps after the inner catch only run after a
	 * successful parse.
	 */
	public void
	process(String[] args)
	{
		try {
			try {
				processArguments(args);
			}catch (DisplayUsage displayusage) {
				displayUsage(displayusage);
			}//try

			// Nothing at all is printed when the application classpath set is empty; only
			// addToClasspath fills it, so the flags chosen decide whether output appears.
			if (!hasInterceptors())
				return;

			// Legacy mode is forced when the agent jar is absent. getInstallDir already ends in a
			// separator, so plain concatenation gives the full path.
			if (!itIsLegacyDeploy) {
				if (!(new File(getInstallDir() + PROFILE_INTERCEPTOR_PROFILE_JAR)).exists())
					itIsLegacyDeploy = true;
			}//if

			if (!itIsLegacyDeploy && itsJvmType == JVM_TYPE_SUN) {
				deployProfileMode();
			}else{
				deployLegacyMode();
			}//if
		}catch (Throwable deploy_throwable) {
			deploy_throwable.printStackTrace();
			System.exit(1);
		}//try
	}//process(String[])

	/**
	 * Puts the agent jar on the command line, adds the platform type, subclass environment and AOP
	 * list, and prints only the JVM options; the classpath and boot classpath sets are not printed
	 * in this mode.
	 */
	private void
	deployProfileMode()
	{
		if (itsJvmType == JVM_TYPE_SUN) {
			addJvmArg("-javaagent:" + getInstallDir() + PROFILE_INTERCEPTOR_PROFILE_JAR);
		}else{
			System.err.println("Unsupported JVM type: " + itsJvmType);
			System.exit(1);
		}//if

		setPlatformType();
		generateEnvironment();

		// Building the AOP property after generateEnvironment lets rule files that a subclass adds
		// there still reach it.
		addAopsSystemProperty();

		itsShell.generateCommandLine(itsJvmArgs);
	}//deployProfileMode()

	/**
	 * Sets up the older loading paths per JVM type: offline instrumentation for JVM_TYPE_JAVA14,
	 * the plugmaker jar as an agent for JVM_TYPE_SUN, or a management class plus classpath entry
	 * for JVM_TYPE_BEA. It then turns the boot classpath sets into flags and prints both the
	 * options and the classpath.
	 */
	private void
	deployLegacyMode()
	{
		// Prepended first, so the SDK jar is on the boot path in every legacy branch;
		// addToClasspath refuses it, which keeps it off the application classpath.
		prependXbootClasspath(SDK_JAR);

		if (itsJvmType == JVM_TYPE_JAVA14) {
			String outputdir = itsOfflineInstrumentation + itsShell.getFileSeparator() + "java";

			// A non-zero status from offline instrumentation ends the run with that same status
			// before anything has been printed.
			int returncode = InstrumentClassLoader.execute(outputdir);
			if (returncode != 0)
				System.exit(returncode);

			prependXbootClasspath(PLUGMAKER_JAR);
			// The set sorts by path text, not by call order, so the order of these calls does not
			// decide the order of the -Xbootclasspath/p flags.
			prependXbootClasspath(outputdir);

		}else if (itsJvmType == JVM_TYPE_SUN) {
			addJvmArg("-javaagent:" + getInstallDir() + PLUGMAKER_JAR);

		}else if (itsJvmType == JVM_TYPE_BEA) {
			addJvmArg("-Xmanagement:class=com.ixderio.plugmaker.BeaPlugMaker");
			// Weight -200 sorts this jar ahead of every other classpath entry, which are added at
			// weight 0, so it comes first in the printed classpath.
			addToClasspath(PLUGMAKER_JAR, -200);

		}else{
			System.err.println("Unsupported JVM type: " + itsJvmType);
			System.exit(1);
		}//if

		setPlatformType();
		generateEnvironment();

		// Each boot entry becomes its own flag, and every prepend flag is listed before every
		// append flag.
		for (Iterator iter = itsPrependXbootClasspath.iterator(); iter.hasNext();)
			addJvmArg("-Xbootclasspath/p:" + iter.next());        

		for (Iterator iter = itsAppendXbootClasspath.iterator(); iter.hasNext();)
			addJvmArg("-Xbootclasspath/a:" + iter.next());        

		addAopsSystemProperty();

		itsShell.generateCommandLine(itsJvmArgs);
		// Only legacy mode prints the classpath variable.
		itsShell.generateClasspath(itsClasspath);
	}//deployLegacyMode()

	/**
	 * Joins rule files with commas in sorted order. For example, -servlet -jdbc yields
	 * servlet-api.aal (weight -100), then jdbc.aal (0), then servlet.aal (100). Files given with
	 * -aop get weight 0 and sort by path among the others. With no rule files no property is
	 * added.
	 */
	private void
	addAopsSystemProperty()
	{
		if (!itsAops.isEmpty())
			addJvmArg("-D" + SYSPROP_AOPS + "=" + concat(itsAops, ','));
	}//addAopsSystemProperty()

	/**
	 * True once at least one entry is in the application classpath set; SDK_JAR can never be
	 * counted, since addToClasspath skips it.
	 */
	protected boolean
	hasInterceptors()
	{
		return (itsClasspath.size() > 0);
	}//hasInterceptors()

	/**
	 * Matches only the exact bare jar names listed, case-sensitively; a resolved path such as one
	 * under the install dir does not match.
	 */
	protected boolean
	hasCoreJVMDependenciesOnly(String str)
	{
		return  SDK_JAR.equals(str) ||
				PLUGMAKER_JAR.equals(str) ||
				CXF_JAR.equals(str) ||
				SERVLET_PROFILE_JAR.equals(str) ||
				JERSEY_PROFILE_JAR.equals(str) ||
				JDBC_JAR.equals(str) ||
				HTTP_JAR.equals(str) ||
				JMS_JAR.equals(str) ||
				SUN_RMI_JAR.equals(str) ||
				LOG4J_JAR.equals(str) ||
				SAAJ_JAR.equals(str) ||
				THREAD_POOL_JAR.equals(str);
	} // end hasCoreJVMDependenciesOnly(String)

	/**
	 * Each argument is first offered to processArgument; a positive return n means the hook
	 * consumed n arguments starting at i. Built-in interceptor switches only set flags, and the
	 * flags are acted on after the loop, so their order and repeats do not matter. Switches that
	 * take a value step i onto it themselves.
	 */
	private void
	processArguments(String args[])
		throws
			DisplayUsage,
			Exception
	{
		for (int i = 0, max = args.length; i < max; i++) {
			int argc = processArgument(args, i);
			// A negative count cannot be mapped to a position in args, so it is rejected outright.
			if (argc < 0)
				throw new Exception("Invalid subclass implementation of processArgument: return value must be non-negative.");

			// The for loop adds one more, so i lands on the next unconsumed argument. For example,
			// a hook returning 2 at i = 3 leaves i at 4, and the loop moves it to 5.
			if (argc > 0)
				i += (argc - 1);
			else{
				String arg = args[i];

				// Jars are not resolved here because createClasspathEntry needs the install dir,
				// which is only known after the loop; -aop can be handled at once since rule files
				// are not resolved against it.
				if (SWITCH_ALL.equals(arg))
					needsAllInterceptors();
				else if (SWITCH_JDBC.equals(arg))
					itUsesJdbc = true;
				else if (SWITCH_EJB.equals(arg))
					itUsesEjb = true;
				else if (SWITCH_JMS.equals(arg))
					itUsesJms = true;
				else if (SWITCH_RMI.equals(arg))
					itUsesRmi = true;
				else if (SWITCH_RMI_LEGACY.equals(arg)) {
					itUsesRmi       = true;
					itUsesRmiLegacy = true;
				}else if (SWITCH_SOAP.equals(arg))
					itUsesSoap = true;
				else if (SWITCH_AXIS.equals(arg))
					itUsesAxis = true;
				else if (SWITCH_SERVLET.equals(arg))
					itUsesServlet = true;
				else if (SWITCH_JERSEY.equals(arg))
					itUsesJersey = true;
				else if (SWITCH_CLIENT_HTTP.equals(arg))
					itUsesJakarta = true;
				else if (SWITCH_LOG4J.equals(arg))
					itUsesLog4j = true;
				else if (SWITCH_SAAJ.equals(arg))
					itUsesSAAJ = true;
				else if (SWITCH_THREAD_POOL.equals(arg))
					itUsesThreadPool = true;
				else if (SWITCH_INTER_HELP_DOM.equals(arg))
					itNeedsInterHelpDom = true;
				else if (SWITCH_INTER_HELP_JAX.equals(arg))
					itNeedsInterHelpJax = true;
				else if (SWITCH_INTER_HELP_J2EE.equals(arg))
					itNeedsInterHelpJ2ee = true;
				else if (SWITCH_INTER_HELP_JMS.equals(arg))
					itNeedsInterHelpJms = true;
				else if (SWITCH_DEBUG.equals(arg))
					addJvmArg("-D" + SYSPROP_DEBUG + "=true");
				else if (SWITCH_VERBOSE.equals(arg))
					itIsVerbose = true;
				else if (SWITCH_SNOOP.equals(arg))
					addJvmArg("-D" + SYSPROP_SNOOP + "=true");
				else if (SWITCH_AOP.equals(arg)) {
					// The pre-increment moves onto the value; running past the end means the
					// switch was last with no value.
					if (++i >= args.length)
						throw new DisplayUsage("you must specify an aop file to be added to the list with " + arg);
					addAop(args[i]);
				}else if (SWITCH_OFFLINE_INSTRUMENTATION.equals(arg)) {
					if (++i >= args.length)
						throw new DisplayUsage("you must specify a directory for " + arg);

					// Stored as given and only used on JVM_TYPE_JAVA14 paths, where a file
					// separator and subfolder are appended.
					itsOfflineInstrumentation = args[i];
				}else if (SWITCH_RUNTIME_INSTRUMENTATION.equals(arg)) {
					if (++i >= args.length)
						throw new DisplayUsage("you must specify a directory for " + arg);

					addJvmArg("-D" + SYSPROP_INSTRUMENTATION_OUTPUT + "=" + args[i]);
				}else if (SWITCH_LOGFILE.equals(arg)) {
					if (++i >= args.length)
						throw new DisplayUsage("you must specify a directory for " + arg);

					addJvmArg("-D" + SYSPROP_LOGFILE + "=" + args[i]);
				}else if (SWITCH_INSTALL_DIR.equals(arg)) {
					if (++i >= args.length)
						throw new DisplayUsage("you must specify a directory for " + arg);

					// A repeated -installDir keeps the last value.
					itsInstallDir = args[i];
				}else if (SWITCH_UPLINK_DIR.equals(arg)) {
					if (++i >= args.length)
						throw new DisplayUsage("you must specify a directory for " + arg);

					// Kept for the verbose report and also passed to the interceptors as a system
					// property.
					itsUplinkDir = args[i];
					// pass it to the interceptor also
					addJvmArg("-D" + SYSPROP_UPLINK_DIR + "=" + itsUplinkDir);

				}else if (SWITCH_SERVER_NAME.equals(arg)) {
					if (++i >= args.length)
						throw new DisplayUsage("you must specify a server instance name for " + arg);

					addJvmArg("-D" + SYSPROP_SERVER_NAME + "=" + args[i]);
				}else if (SWITCH_LEGACY_DEPLOY.equals(arg)) {
					itIsLegacyDeploy = true;
				}else if (SWITCH_DOS.equals(arg)) {
					// Only one shell switch is accepted; repeating the same one is rejected too.
					if (itsShell != null)
						throw new DisplayUsage("you have already specified " + itsShell.getSwitchName());

					itsShell = new DosShell();
				}else if (SWITCH_UNIX_SHELL.equals(arg)) {
					if (itsShell != null)
						throw new DisplayUsage("you have already specified " + itsShell.getSwitchName());

					itsShell = new UnixShell();
				}else if (SWITCH_TANUKI.equals(arg)) {
					if (itsShell != null)
						throw new DisplayUsage("you have already specified " + itsShell.getSwitchName());

					itsShell = new TanukiShell();
				}else
					throw new DisplayUsage("Unknown switch " + arg);
			}//if
		}//for

		// The shell is required because its file separator is used just below and its output
		// format at the end.
		if (itsShell == null)
			throw new DisplayUsage("you must specify whether you are invoking from within a shell script (" + SWITCH_UNIX_SHELL + ") or a Windows batch file (" + SWITCH_DOS + ") or Tanuki Java Service Wrapper (" + SWITCH_TANUKI + ").");

		// The default is a relative name, later joined with a shell separator and a subfolder.
		if (itsOfflineInstrumentation == null && itsJvmType == JVM_TYPE_JAVA14)
			itsOfflineInstrumentation = DEFAULT_OFFLINE_INSTRUMENTATION;

		/*
		 * Ensure that itsInstallDir is a canonical dir specification that ends
		 * in a file separator.
		 */
		if (itsInstallDir == null)
			itsInstallDir = new File(".").getCanonicalPath();

		// The trailing separator lets callers join a jar name by plain concatenation. For example,
		// "/opt/pm" becomes "/opt/pm/", and getInstallDir() + "ixderio-agent.jar" then gives
		// "/opt/pm/ixderio-agent.jar".
		if (!itsInstallDir.endsWith("/") && !itsInstallDir.endsWith("\\"))
			itsInstallDir = itsInstallDir + itsShell.getFileSeparator();

		// Verbose output goes to standard error so that standard output carries only the generated
		// lines.
		if (itIsVerbose) {
			System.err.println("Installation directory: " + itsInstallDir);
			if (itsUplinkDir != null) {
				System.err.println("Uplink.cfg directory: " + itsUplinkDir);
			}
		}

		// Runs after the install dir is settled and before any flag is turned into entries, so a
		// subclass can still change the protected flags here.
		postProcessArguments();

		/*
		 * Indirect dependencies.
		 */
		if (itUsesJdbc)
			addJdbc();

		if (itUsesEjb)
			addEjb();

		if (itUsesJms)
			addJms();

		// itUsesRmiLegacy picks which interceptor class addRmi passes to the JVM.
		if (itUsesRmi)
			addRmi(itUsesRmiLegacy);

		if (itUsesSoap)
			addSoap();

		if (itUsesAxis)
			addAxis();

		if (itUsesServlet)
			addServlet();

		if (itUsesJersey)
			addJersey();

		if (itUsesJakarta)
			addJakarta();

		if (itUsesLog4j)
			addLog4j();

		if (itUsesSAAJ)
			addSAAJ();

		if (itUsesThreadPool)
			addThreadPool();

		if (itNeedsInterHelpDom)
			needsInterHelpDom();

		if (itNeedsInterHelpJax)
			needsInterHelpJax();

		if (itNeedsInterHelpJ2ee)
			needsInterHelpJ2ee();

		if (itNeedsInterHelpJms)
			needsInterHelpJms();

	}//processArguments(String[])

	/**
	 * Hook for subclass switches: returns how many arguments starting at i were consumed, or 0 to
	 * let the built-in switches handle args[i]. The base handles none.
	 */
	protected int
	processArgument(String[] args, int i)
	{
		return 0;
	}//processArgument(String[], int)

	/**
	 * Hook run once parsing and install dir setup are done; empty in the base.
	 */
	protected void
	postProcessArguments()
	{
	}//postProcessArguments()

	/**
	 * Only a positive value is passed on; the base getPlatformType returns 0, so nothing is added
	 * unless a subclass overrides it.
	 */
	private void
	setPlatformType()
	{
		short platformType = getPlatformType();
		if (platformType > 0)
			addJvmArg("-D" + SYSPROP_PLATFORM_TYPE + "=" + Short.toString(platformType));
	}//setPlatformType()

	protected short
	getPlatformType()
	{
		return 0;
	}//getPlatformType()

	/**
	 * Hook called by both deploy modes after the platform type and before the AOP property is
	 * built; empty in the base.
	 */
	protected void
	generateEnvironment()
	{
	}//generateEnvironment()

	/**
	 * Each interceptor method pairs a rule file with its jar; the jar is resolved against the
	 * install dir at this point.
	 */
	protected void
	addJdbc()
	{
		addAop("com/ixderio/lg/interceptor/jdbc/jdbc.aal");
		addToClasspath(JDBC_JAR);
	}//addJdbc()

	/**
	 * Empty in the base, so -ejb on its own adds nothing unless a subclass overrides this.
	 */
	protected void
	addEjb()
	{
	}//addEjb()

	protected void
	addJms()
	{
		addAop("com/ixderio/lg/interceptor/jms/jms.aal");
		addToClasspath(JMS_JAR);
	}//addJms()

	/**
	 * On JVM_TYPE_JAVA14 the RMI SDK jar is instrumented offline with the RMI rule file into an
	 * rmi subfolder, which is prepended to the boot path; other JVMs get the rule file in the AOP
	 * list for runtime use instead. Either way the interceptor jar goes on the classpath, the SDK
	 * jar on the prepended boot path, and the chosen class into a system property.
	 */
	protected void
	addRmi(boolean legacy)
		throws Exception
	{
		if (itsJvmType == JVM_TYPE_JAVA14) {
			String outputdir = itsOfflineInstrumentation + itsShell.getFileSeparator() + "rmi";
			int returncode = Instrument.execute(new String[] {
				"-out",
				outputdir,
				"-cp",
				getInstallDir() + SUN_RMI_SDK_JAR,
				"-aop",
				"sun/rmi/server/rmi.aal"
			});
			// Exits with the instrumenter's own status; nothing has been printed yet, since output
			// only happens in the deploy methods.
			if (returncode != 0)
				System.exit(returncode);

			prependXbootClasspath(outputdir);
		}else
			addAop("sun/rmi/server/rmi.aal");

		addToClasspath(SUN_RMI_JAR);
		prependXbootClasspath(SUN_RMI_SDK_JAR);

		String name;
		if (legacy)
			name = "com.ixderio.lg.interceptor.rmi.LegacyRmiInterceptor";
		else
			name = "com.ixderio.lg.interceptor.rmi.RmiInterceptor";

		addJvmArg("-Dsun.rmi.interceptor=" + name);
	}//addRmi(boolean)

	protected void
	addSoap()
	{
	}//addSoap()

	/**
	 * The Axis jar is appended to the boot path, unless it is already prepended, and two helper
	 * rule files at weight -100 sort ahead of the Axis rule file.
	 */
	protected void
	addAxis()
	{
		addAop("com/ixderio/lg/interceptor/axis/Axis-jit.aal");
		appendXbootClasspath(AXIS_JAR);

		needInterHelpJaxJIT();
		needsServletBridgeAPI();
	}//addAxis()

	protected void
	addServlet()
	{
		// Weight 100 places the servlet rule file after all weight 0 files and after the -100
		// bridge file added just below.
		addAop("com/ixderio/lg/interceptor/servlet/servlet.aal", 100);
		addToClasspath(SERVLET_PROFILE_JAR);
		needsServletBridgeAPI();
	}//addServlet()

	protected void
	addJersey()
	{
		// Same weights as addServlet; the bridge rule file is stored once even when both are on,
		// since its weight and text match.
		addAop("com/ixderio/lg/interceptor/jersey/jersey.aal", 100);
		addToClasspath(JERSEY_PROFILE_JAR);
		needsServletBridgeAPI();
	}//addJersey()

	protected void
	addJakarta()
	{
		addAop("com/ixderio/lg/interceptor/http/client/jakarta2.aal");
		addToClasspath(HTTP_JAR);
	}//addJakarta()

	protected void
	addLog4j()
	{
		addAop("com/ixderio/lg/interceptor/log4j/log4j.aal");
		addToClasspath(LOG4J_JAR);
	}

	protected void
	addSAAJ()
	{
		addAop("com/ixderio/lg/interceptor/saaj/saaj.aal");
		appendXbootClasspath(SAAJ_JAR);
	}//addSAAJ()

	protected void
	addThreadPool()
	{
		addAop("com/ixderio/lg/interceptor/thread/thread.aal");
		addToClasspath(THREAD_POOL_JAR);
	}//addThreadPool()

	/**
	 * Sets nine interceptor flags and leaves log4j, SAAJ, thread pool and the helper flags as they
	 * were.
	 */
	protected void
	needsAllInterceptors()
	{
		itUsesJdbc    = true;
		itUsesEjb     = true;
		itUsesJms     = true;
		itUsesRmi     = true;
		itUsesSoap    = true;
		itUsesAxis    = true;
		itUsesServlet = true;
		itUsesJersey = true;
		itUsesJakarta = true;
	}//needsAllInterceptors()

	protected void
	needInterHelpJaxJIT()
	{
		// Weight -100 sorts helper rule files before the weight 0 and 100 files.
		addAop("com/ixderio/lg/interceptor/sdk/helpers/InterHelpJaxJIT.aal", -100);
	}//needInterHelpJaxJIT()

	protected void
	needsServletBridgeAPI()
	{
		addAop("com/ixderio/lg/interceptor/sdk/helpers/http/servlet-api.aal", -100);
	}//needsServletBridgeAPI()

	protected void
	needsInterHelpJ2ee()
	{
		// The helper jars go on the application classpath, so these flags alone are enough for
		// hasInterceptors to return true.
		addToClasspath(SDK_SERVLET_JAR);
	}//needsInterHelpJ2ee()

	protected void
	needsInterHelpJax()
	{
		addToClasspath(SDK_JAX_JAR);
	}//needsInterHelpJax()

	protected void
	needsInterHelpJms()
	{
		addToClasspath(SDK_JMS_JAR);
	}//needsInterHelpJms()

	protected void
	needsInterHelpDom()
	{
		addToClasspath(SDK_DOM_JAR);
	}//needsInterHelpDom()

	protected void
	addAop(String file)
	{
		addAop(file, 0);
	}//addAop(String)

	/**
	 * Adding the same file twice at one weight keeps a single entry.
	 */
	protected void
	addAop(String file, int weight)
	{
		itsAops.add(new AOP(file, weight));
	}//addAop(String, int)

	protected void
	addToClasspath(String jar)
	{
		addToClasspath(jar, 0);
	}//addToClasspath(String)

	/**
	 * SDK_JAR is silently skipped; legacy mode puts it on the boot path instead.
	 */
	protected void
	addToClasspath(String jar, int weight)
	{
		if (!SDK_JAR.equals(jar))
			itsClasspath.add(createClasspathEntry(jar, weight));
	}//addToClasspath(String, int)

	/**
	 * Skipped when the same resolved path is already in the prepend set, so a jar never lands on
	 * both ends of the boot path.
	 */
	protected void
	appendXbootClasspath(String jar)
	{
		JAR obj = createClasspathEntry(jar, 0);
		if (!itsPrependXbootClasspath.contains(obj))
			itsAppendXbootClasspath.add(obj);
	}//appendXbootClasspath(String)

	/**
	 * Removing from the append set first means prepend wins whatever the call order; for example,
	 * a jar appended and later prepended ends up only in the prepend set.
	 */
	protected void
	prependXbootClasspath(String jar)
	{
		JAR obj = createClasspathEntry(jar, 0);
		if (itsAppendXbootClasspath.contains(obj))
			itsAppendXbootClasspath.remove(obj);

		itsPrependXbootClasspath.add(obj);
	}//prependXbootClasspath(String)

	/**
	 * An absolute path is used as is; a relative one is tried under the install dir, then under
	 * the working directory. For example, with install dir /opt/pm/ and no /opt/pm/a.jar, a.jar
	 * becomes ./a.jar. The install dir is null until parsing ends, so calling this from
	 * processArgument would fail.
	 */
	private JAR
	createClasspathEntry(String jar, int weight)
	{
		File file = new File(jar);

		if (!file.isAbsolute()) {
			file = new File(new File(getInstallDir()), jar);
			if (!file.exists())
				file = new File(".", jar);
		}//if

		// A missing file is only reported; the entry is still returned with the last path tried.
		if (!file.exists())
			System.err.println("WARNING: file not found: " + file);

		return new JAR(file.toString(), weight);       
	}//createClasspathEntry(String, int)

	protected void
	addJvmArg(String arg)
	{
		// Unlike the sets, this list keeps call order and duplicates, so options from parsing come
		// before those added by the deploy modes.
		itsJvmArgs.add(arg);
	}//addJvmArg(String)

	protected String
	getInstallDir()
	{
		// Null until processArguments ends; afterwards it always ends in a file separator.
		return itsInstallDir;
	}//getInstallDir()

	/**
	 * Returns an empty string for null or empty input; otherwise each item's toString joined by ch
	 * in iteration order. For example, a, b, c with ',' gives a,b,c.
	 */
	protected static String
	concat(Collection c, char ch)
	{
		if (c == null)
			return "";

		if (c.size() == 0)
			return "";

		StringBuffer buf = new StringBuffer();
		boolean itsFirst = true;
		for (Iterator iter = c.iterator(); iter.hasNext();) {
			if (itsFirst)
				itsFirst = false;
			else
				buf.append(ch);

			buf.append(iter.next().toString());
		}//for

		return buf.toString();
	}//concat(Collection, char)

	/**
	 * Prints the error, then the switch list, to standard error and exits with status 2, so it
	 * never returns to process.
	 */
	private void
	displayUsage(DisplayUsage e)
	{
		System.err.println("ERROR: " + e.getMessage());
		System.err.println();
		System.err.println("Valid switches are:");
		System.err.println(SWITCH_ALL + " : turn on all interceptors. This equivalent to specifying " + SWITCH_JDBC + SPACE + SWITCH_EJB + SPACE + SWITCH_JMS + SPACE + SWITCH_RMI + SPACE + SWITCH_SOAP + SPACE + SWITCH_AXIS + SPACE + SWITCH_SERVLET + SPACE + "-jaxrs" + SPACE + SWITCH_JERSEY   + SPACE + SWITCH_CLIENT_HTTP);
		System.err.println(SWITCH_JDBC + " : turn on the JDBC interceptor.");
		System.err.println(SWITCH_EJB  + "  : turn on the EJB interceptor.");
		System.err.println(SWITCH_JMS  + "  : turn on the JMS interceptor.");
		System.err.println(SWITCH_RMI  + "  : turn on the RMI interceptor with correlation.");
		System.err.println(SWITCH_RMI_LEGACY + " : turn on the RMI interceptor in legacy mode whereby Ixderio's correlation IDs are not propagated.");
		System.err.println(SWITCH_SOAP + " : turn on the SOAP interceptor (to monitor the native SOAP stack of the platform).");
		System.err.println(SWITCH_AXIS + " : turn on the Axis interceptor (to monitor the Axis SOAP stack).");
		System.err.println(SWITCH_SERVLET + " : turn on the servlet interceptor (to monitor any servlet that is hosted in your servlet container).");
		System.err.println(SWITCH_CLIENT_HTTP + " : turn on the HTTP Jakarta interceptor (to monitor outgoing HTTP requests done through this library).");
		System.err.println(SWITCH_JERSEY + " : turn on the Jersey interceptor which allows for monitoring REST traffic going through the Jersey stack.");
		System.err.println(SWITCH_THREAD_POOL + " : turn on the Thread Pool Interceptor which allows correlation of downstream calls from other thread (using Java Executor Framework)");
		System.err.println(SWITCH_LOG4J + " : turn on the log4j interceptor.");
		System.err.println(SWITCH_SAAJ + " : turn on the SAAJ interceptor (to monitor SAAJ API SOAP calls).");
		System.err.println(SWITCH_AOP + " [file]: Add the specified aop rule file to the end of the list of such files.");
		System.err.println(SWITCH_INTER_HELP_JAX + ": Add the ixderio-sdk-jax.jar to the class path, reqired to use InterHelpJax class.");
		System.err.println(SWITCH_INTER_HELP_DOM + ": Add the ixderio-sdk-dom.jar to the class path, reqired to use InterHelpDom class.");
		System.err.println(SWITCH_INTER_HELP_J2EE + ": Add the ixderio-sdk-servlet.jar to the class path, reqired to use InterHelpJ2ee class.");
		System.err.println(SWITCH_INTER_HELP_JMS + ": Add the ixderio-sdk-jms.jar to the class path, reqired to use InterHelpJms class.");
		// Subclass switches are listed between the interceptor switches and the general ones.
		displayUsageExtra();
		System.err.println(SWITCH_OFFLINE_INSTRUMENTATION + " [dir] : specifies where the instrumented files should be dropped (this is used only for JDK 1.4 and older). Defaults to \"" + DEFAULT_OFFLINE_INSTRUMENTATION + "\".");
		System.err.println(SWITCH_RUNTIME_INSTRUMENTATION + " [dir] : specifies a directory where PlugMaker should drop the classes that are instrumented at runtime.");
		System.err.println(SWITCH_DEBUG + " : put PlugMaker and the interceptors in debug mode.");
		System.err.println(SWITCH_SNOOP + " : makes PlugMaker dump the name of all the classes that it sees.");
		System.err.println(SWITCH_LOGFILE + " [file] : specifies a file where the messages from PlugMaker and" +
		   		"the interceptors should go. If unspecified, messages go to 'stderr'.");
		System.err.println(SWITCH_INSTALL_DIR + " [dir] : specifies the directory where PlugMaker and the interceptor JARs are found.");
		System.err.println(SWITCH_UPLINK_DIR + " [dir] : specifies the directory where Uplink.cfg is located.  This location MUST be the same one that the analyzer -D" + SYSPROP_UPLINK_DIR + " is configured to use");
		System.err.println(SWITCH_SERVER_NAME + " [server instance name] : specifies the server instance name");
		System.exit(2);
	}//displayUsage(DisplayUsage)

	protected void
	displayUsageExtra()
	{
	}//displayUsageExtra()

	/**
	 * Carries the usage error message; its private constructor means only code inside Deploy can
	 * create one.
	 */
	protected static class
	DisplayUsage
		extends Exception
	{
		private
		DisplayUsage(String message)
		{
			super(message);
		}//DisplayUsage(String)
	}//DisplayUsage class

	/**
	 * Prints POSIX shell assignments with values in double quotes and joins classpath entries with
	 * a colon.
	 */
	private static class
	UnixShell
		implements IShell
	{
		private static final String SWITCH_NAME = "-sh";

		public char
		getFileSeparator()
		{
			return '/';
		}//getFileSeparator()

		public String
		getSwitchName()
		{
			return SWITCH_NAME;
		}//getSwitchName()

		public void
		generateCommandLine(Collection c)
		{
			// Each value is printed as its own assignment that appends to the previous one. For
			// example, [x, y] prints IXDERIO_JVM_OPTS="x", then
			// IXDERIO_JVM_OPTS="$IXDERIO_JVM_OPTS y". An empty collection prints nothing, so the
			// variable is left as it was.
			concatenateEnvVar("IXDERIO_JVM_OPTS", c, " ");
		}//generateCommandLine(Collection)

		public void
		generateClasspath(Collection c)
		{
			concatenateEnvVar("IXDERIO_CP", c, ":");
		}//generateClasspath(Collection)

		/**
		 * The first assignment has no self-reference, so any value the variable had before the
		 * script ran is replaced.
		 */
		private void
		concatenateEnvVar(String envVar, Collection c, String sep)
		{
			boolean itsFirst = true;
			for (Iterator iter = c.iterator(); iter.hasNext();) {
				System.out.print(envVar);
				System.out.print("=\"");

				if (!itsFirst) {
					System.out.print("$");
					System.out.print(envVar);
					System.out.print(sep);
				}else
					itsFirst = false;

				System.out.print(iter.next());
				System.out.println("\"");
			}//for
		}//concatenateEnvVar(String, Collection, String)
	}//UnixShell class

	/**
	 * Prints batch SET lines and joins classpath entries with a semicolon.
	 */
	private static class
	DosShell
		implements IShell
	{
		private static final String SWITCH_NAME = "-dos";

		public char
		getFileSeparator()
		{
			return '\\';
		}//getFileSeparator()

		public String
		getSwitchName()
		{
			return SWITCH_NAME;
		}//getSwitchName()

		public void
		generateCommandLine(Collection c)
		{
			// Options containing a space are wrapped in double quotes so each stays one argument;
			// for example, -Dx=a b is emitted as "-Dx=a b". Classpath entries are not quoted.
			Collection s = new ArrayList(c.size());
			for (Iterator iter = c.iterator(); iter.hasNext();) {
				String str = iter.next().toString();

				if (str.indexOf(' ') < 0)
					s.add(str);
				else
					s.add('"' + str + '"');
			}//for

			concatenateEnvVar("IXDERIO_JVM_OPTS", s, " ");
		}//generateCommandLine(Collection)

		public void
		generateClasspath(Collection c)
		{
			concatenateEnvVar("IXDERIO_CP", c, ";");
		}//generateClasspath(Collection)

		private void
		concatenateEnvVar(String envVar, Collection c, String sep)
		{
			// As in the Unix form, the first SET replaces any earlier value of the variable.
			boolean itsFirst = true;
			for (Iterator iter = c.iterator(); iter.hasNext();) {
				String value = iter.next().toString();

				System.out.print("SET ");
				System.out.print(envVar);
				System.out.print("=");

				// As in the Unix form, later lines append through %VAR%. For example, SET
				// IXDERIO_CP=a, then SET IXDERIO_CP=%IXDERIO_CP%;b.
				if (!itsFirst) {
					System.out.print("%");
					System.out.print(envVar);
					System.out.print("%");
					System.out.print(sep);
				}else
					itsFirst = false;

				System.out.println(value);
			}//for
		}//concatenateEnvVar(String, Collection, String)
	}//DosShell class

	/**
	 * Prints one numbered property per option or classpath entry, using patterns and start indexes
	 * read from system properties of the JVM running Deploy.
	 */
	private static class
	TanukiShell
		implements IShell
	{
		private static final String SWITCH_NAME            = "-tanuki";
		/**
		 * Read once, when the class is initialised; {0} receives the index and {1} the value.
		 */
		private static final String ARGS_FORMAT            = System.getProperty("com.ixderio.tanuki.command.pattern", "wrapper.java.additional.{0}={1}");
		private static final String CLASSPATH_FORMAT       = System.getProperty("com.ixderio.tanuki.classpath.pattern", "wrapper.java.classpath.{0}={1}");

		public char
		getFileSeparator()
		{
			return '/';
		}//getFileSeparator()

		public String
		getSwitchName()
		{
			return SWITCH_NAME;
		}//getSwitchName()

		public void
		generateCommandLine(Collection c)
		{
			// Integer.getInteger falls back to 700 when the property is absent or not an integer;
			// entries then get 700, 701 and so on in collection order.
			int i = Integer.getInteger("com.ixderio.tanuki.command.start-index", 700).intValue();
			for (Iterator iter = c.iterator(); iter.hasNext();) {
				Object[] args = new Object[] {
					new Integer(i++),
					iter.next()
				};
				System.out.println(MessageFormat.format(ARGS_FORMAT, args));
			}//for
		}//generateCommandLine(Collection)

		public void
		generateClasspath(Collection c)
		{
			// Uses its own start index, so option and classpath numbering are independent.
			int i = Integer.getInteger("com.ixderio.tanuki.classpath.start-index", 700).intValue();
			for (Iterator iter = c.iterator(); iter.hasNext();) {
				Object[] args = new Object[] {
					new Integer(i++),
					iter.next()
				};
				System.out.println(MessageFormat.format(CLASSPATH_FORMAT, args));
			}//for
		}//generateClasspath(Collection)
	}//TanukiShell class

	/**
	 * Contract for the three output formats: the separator used to build paths, the switch name
	 * for duplicate errors, and printers for the option list and the classpath set.
	 */
	private static interface
	IShell
	{
		public char   getFileSeparator();
		public String getSwitchName();
		public void   generateCommandLine(Collection c);
		public void   generateClasspath(Collection c);
	}//IShell interface

	/**
	 * Sorts by ascending weight, then by String order of the text; it returns 0 only for equal
	 * weight and text, which TreeSet treats as a duplicate. Only WeighedObject instances may be
	 * compared.
	 */
	private static class
	WeighedObjectComparator
		implements Comparator
	{
		public int
		compare(Object o1, Object o2)
		{
			if (((WeighedObject) o1).itsWeight > ((WeighedObject) o2).itsWeight)
				return 1;

			if (((WeighedObject) o1).itsWeight < ((WeighedObject) o2).itsWeight)
				return -1;

			return ((WeighedObject) o1).itsItem.compareTo(((WeighedObject) o2).itsItem);
		}//compare(Object, Object)
	}//WeighedObjectComparator class

	private static final Comparator WEIGHED_OBJECT_COMPARATOR = new WeighedObjectComparator();
	/**
	 * toString returns the bare text, so weights never show up in the printed output.
	 */
	private static class
	WeighedObject
	{
		private final String itsItem;
		private final int itsWeight;

		private
		WeighedObject(String item, int weight)
		{
			itsItem   = item;
			itsWeight = weight;
		}//WeighedObject(String, int)

		public String
		toString()
		{
			return itsItem;
		}//toString()
	}//WeighedObject class

	/**
	 * Adds nothing beyond WeighedObject; it marks jar entries apart from rule files.
	 */
	private static class
	JAR
		extends WeighedObject
	{
		private
		JAR(String jar, int weight)
		{
			super(jar, weight);
		}//JAR(String, int)
	}//JAR class

	/**
	 * A rule file path with its sort weight; stored in itsAops.
	 */
	private static class
	AOP
		extends WeighedObject
	{
		private
		AOP(String file, int weight)
		{
			super(file, weight);
		}//AOP(String, int)
	}//AOP class

	/**
	 * Rule files for the AOP system property, in comparator order.
	 */
	private final TreeSet itsAops;
	/**
	 * Null until a shell switch is seen; parsing fails if it is still null afterwards.
	 */
	private IShell itsShell;
	/**
	 * Application classpath entries; whether it is empty decides whether any output is produced.
	 */
	private final TreeSet itsClasspath;
	private final TreeSet itsAppendXbootClasspath;
	private final TreeSet itsPrependXbootClasspath;
	private final ArrayList itsJvmArgs;
	private String itsOfflineInstrumentation;
	/**
	 * Set once from Instrument.detect and compared against the JVM_TYPE constants below.
	 */
	private final int itsJvmType;
	protected boolean itIsVerbose;
	private String itsInstallDir;
	protected String itsUplinkDir;
	protected boolean itUsesJdbc;
	protected boolean itUsesEjb;
	protected boolean itUsesJms;
	protected boolean itUsesRmi;
	protected boolean itUsesRmiLegacy;
	protected boolean itUsesSoap;
	protected boolean itUsesAxis;
	protected boolean itUsesServlet;
	protected boolean itUsesJersey;
	protected boolean itUsesJakarta;
	protected boolean itUsesLog4j;
	protected boolean itUsesSAAJ;
	protected boolean itUsesThreadPool;
	protected boolean itNeedsInterHelpDom;
	protected boolean itNeedsInterHelpJax;
	protected boolean itNeedsInterHelpJ2ee;
	protected boolean itNeedsInterHelpJms;
	/**
	 * Set by the -legacy-deploy switch or by process when the agent jar is absent.
	 */
	protected boolean itIsLegacyDeploy;

	// JVM types as reported by Instrument.detect()
	static final int JVM_TYPE_JAVA14                                  = 0;   // needs offline instrumentation
	static final int JVM_TYPE_SUN                                     = 200; // supports -javaagent
	static final int JVM_TYPE_BEA                                     = 201; // uses -Xmanagement

	private static final String SPACE = " ";
	/**
	 * Protected so subclasses can compare against it; addToClasspath never accepts it.
	 */
	protected static final String SDK_JAR                             = "ixderio-sdk.jar";
	private static final String PLUGMAKER_JAR                         = "ixderio-plugmaker.jar";
	private static final String SDK_JAX_JAR                           = "ixderio-sdk-jax.jar";
	private static final String SDK_SERVLET_JAR                       = "ixderio-sdk-servlet.jar";
	private static final String SDK_JMS_JAR                           = "ixderio-sdk-jms.jar";
	private static final String SDK_DOM_JAR                           = "ixderio-sdk-dom.jar";
	private static final String AXIS_JAR                              = "ixderio-axis-interceptor.jar";
	private static final String CXF_JAR                               = "ixderio-cxf-interceptor.jar";
	private static final String SERVLET_PROFILE_JAR                   = "ixderio-servlet-interceptor.jar";
	private static final String JERSEY_PROFILE_JAR                   = "ixderio-jersey-interceptor.jar";
	private static final String JDBC_JAR                              = "ixderio-jdbc-interceptor.jar";
	private static final String HTTP_JAR                              = "ixderio-http-interceptor.jar";
	private static final String JMS_JAR                               = "ixderio-jms-interceptor.jar";
	private static final String SUN_RMI_JAR                           = "ixderio-sun-rmi-interceptor.jar";
	private static final String SUN_RMI_SDK_JAR                       = "ixderio-sun-rmi-interceptor-sdk.jar";
	private static final String LOG4J_JAR                             = "ixderio-log4j-interceptor.jar";
	private static final String SAAJ_JAR                              = "ixderio-saaj-interceptor.jar";
	private static final String THREAD_POOL_JAR                       = "ixderio-thread-interceptor.jar";
	/**
	 * Whether this jar exists under the install dir decides between profile and legacy mode.
	 */
	private static final String PROFILE_INTERCEPTOR_PROFILE_JAR       = "ixderio-agent.jar";

	private static final String SYSPROP_AOPS                          = "com.ixderio.aops";
	private static final String SYSPROP_DEBUG                         = "com.ixderio.lg.interceptor.debug";
	private static final String SYSPROP_SNOOP                         = "com.ixderio.plugmaker.snoop";
	private static final String SYSPROP_PLATFORM_TYPE                 = "com.ixderio.lg.interceptor.sdk.PlatformType";
	private static final String SYSPROP_INSTRUMENTATION_OUTPUT        = "com.ixderio.instrumentation.output";
	private static final String SYSPROP_LOGFILE                       = "com.ixderio.log.file";
	private static final String SYSPROP_SERVER_NAME                   = "com.ixderio.lg.interceptor.sdk.ServerInstance";
	private static final String SYSPROP_UPLINK_DIR                    = "com.ixderio.lg.interceptor.config";

	private static final String SWITCH_LEGACY_DEPLOY                  = "-legacy-deploy";
	private static final String SWITCH_ALL                            = "-all";
	private static final String SWITCH_JDBC                           = "-jdbc";
	private static final String SWITCH_EJB                            = "-ejb";
	private static final String SWITCH_JMS                            = "-jms";
	private static final String SWITCH_RMI                            = "-rmi";
	private static final String SWITCH_RMI_LEGACY                     = "-rmi-legacy";    
	private static final String SWITCH_SOAP                           = "-soap";
	private static final String SWITCH_AXIS                           = "-axis";
	private static final String SWITCH_SERVLET                        = "-servlet";
	private static final String SWITCH_JERSEY                          = "-jersey";
	private static final String SWITCH_CLIENT_HTTP                    = "-httpjakarta";
	private static final String SWITCH_LOG4J                          = "-log4j";
	private static final String SWITCH_SAAJ                           = "-saaj";
	private static final String SWITCH_THREAD_POOL                    = "-thread-pool";
	private static final String SWITCH_INTER_HELP_DOM                 = "-InterHelpDom";
	private static final String SWITCH_INTER_HELP_JAX                 = "-InterHelpJax";
	private static final String SWITCH_INTER_HELP_J2EE                = "-InterHelpJ2ee";
	private static final String SWITCH_INTER_HELP_JMS                 = "-InterHelpJms";
	private static final String SWITCH_AOP                            = "-aop";
	private static final String SWITCH_DEBUG                          = "-debug";
	private static final String SWITCH_VERBOSE                        = "-v";
	private static final String SWITCH_SNOOP                          = "-snoop";
	private static final String SWITCH_OFFLINE_INSTRUMENTATION        = "-offline-instrumentation";
	private static final String SWITCH_RUNTIME_INSTRUMENTATION        = "-runtime-instrumentation";
	private static final String SWITCH_LOGFILE                        = "-log";
	private static final String SWITCH_UNIX_SHELL                     = "-sh";
	private static final String SWITCH_DOS                            = "-dos";
	private static final String SWITCH_TANUKI                         = "-tanuki";
	private static final String SWITCH_INSTALL_DIR                    = "-installDir";
	private static final String SWITCH_UPLINK_DIR                     = "-uplinkDir";
	private static final String SWITCH_SERVER_NAME                    = "-serverName";

	/**
	 * A relative name; used only when JVM_TYPE_JAVA14 is detected and no offline directory is
	 * given.
	 */
	private static final String DEFAULT_OFFLINE_INSTRUMENTATION       = "ixderio";
}//Deploy class
