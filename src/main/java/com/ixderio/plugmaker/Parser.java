/*
 * Abstract base for a Beaver-generated parser that reads instrumentation scripts and collects
 * their definitions into maps: code, class and method aliases, named conditions, named templates
 * and per-class instrumentation rules. Grammar actions in the concrete subclass that create()
 * returns call the add, define and resolve helpers while parsing, and each stored Instrument is
 * stamped with the current file index and, through createSymbol, its source position. Callers use
 * parse(InputStream), after setFileIndex and setDebugMode if wanted, and then read getTemplates,
 * getRules and the error and warning counts. The ParseEvents instance installed as the base
 * class's report target logs every scanner error and recovery and updates those counts.
 */
package com.ixderio.plugmaker;

import com.ixderio.beaver.ParsingTables;
import com.ixderio.beaver.Scanner;
import com.ixderio.beaver.Symbol;
import com.ixderio.sdk.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Parser
extends com.ixderio.beaver.Parser
implements Log
{
    protected Parser(ParsingTables parsingTables)
    {
        super(parsingTables);
        // Replacing the inherited report handler routes scanner errors and recovery events to
        // ParseEvents, which keeps the counts that getErrorCount and getWarningCount return.
        report = new ParseEvents();
        
        itsCodeAliases = new HashMap();
        // Class aliases start as a copy of the predefined primitive names, so "int" resolves to
        // "int" without any alias in the script, and each parser gets its own copy.
        itsClassAliases = new HashMap(itsPredefinedAliases);
        itsMethodAliases = new HashMap();
        itsConditions = new HashMap();
        itsTemplates = new HashMap();
        itsRules = new HashMap();

        // The default comes from the system property, and setDebugMode can override it before
        // parse is called.
        itIsDebugMode = DEBUG_PARSER;
    }
    
    protected void addCodeAlias(String alias, String code)
    {
        // Map.put returns the previous value, so a non-null result means the alias was already
        // defined and the script is rejected.
        if (itsCodeAliases.put(alias, code) != null) {
            throw new RuntimeException("Alias \"" + alias + "\" cannot be defined more than once.");
        }
    }
    
    protected void addClassAlias(String alias, String className)
    {
        if (itsClassAliases.put(alias, className) != null) {
            throw new RuntimeException("Alias \"" + alias + "\" cannot be defined more than once.");
        }
    }
    
    protected void addMethodAlias(String alias, MethodSig methodSig)
    {
        if (itsMethodAliases.put(alias, methodSig) != null) {
            throw new RuntimeException("Alias \"" + alias + "\" cannot be defined more than once.");
        }
    }
    
    /**
     * Lookups never return null: an unknown alias throws at once, so the grammar action that made
     * the reference fails instead of storing a null.
     */
    protected String resolveCodeAlias(String alias)
    {
        String code = (String) itsCodeAliases.get(alias);
        if (code == null) {
            throw new RuntimeException("Unresolved alias: " + alias);
        }
        return code;
    }
    
    protected String resolveClassAlias(String alias)
    {
        String className = (String) itsClassAliases.get(alias);
        if (className == null) {
            throw new RuntimeException("Unresolved alias: " + alias + 
                "\nHint: if you are consciously trying to reference a class from the global namespace" +
                " then define a class alias, aka:" +
                "\n\t\talias " + alias + " for class " + alias);
        }
        return className;
    }
    
    protected MethodSig resolveMethodAlias(String alias)
    {
        MethodSig methodAlias = (MethodSig) itsMethodAliases.get(alias);
        if (methodAlias == null) {
            throw new RuntimeException("Unresolved alias: " + alias);
        }
        return methodAlias;
    }
    
    
    
    /**
     * A class name may carry an array suffix, which is split off, kept, and appended after the
     * base name is resolved. For example "String[][]" resolves "String" through the class aliases
     * and returns the result plus "[][]", while "java.util.List[]" has a dot, is taken as fully
     * qualified, and comes back unchanged. A dotless name with no alias throws.
     */
    protected String resolveClass(String className)
    {
        String res;
        
        String arraySuffix;
        int idx = className.indexOf('[');
        if (idx < 0) {
            arraySuffix = null;
        }
        else {
            arraySuffix = className.substring(idx);
            className = className.substring(0, idx);
        }
        
        if (className.indexOf('.') < 0) {
            res = resolveClassAlias(className);
        }
        else {
            res = className;
        }
        
        if (idx < 0) {
            // No [] encountered
            return res;
        }
        else {
            return res + arraySuffix;
        }
    }
    
    protected void addCondition(String alias, Condition cond)
    {
        // Unlike the alias maps, a repeated condition alias silently replaces the earlier one, and
        // the condition object is told its own alias.
        cond.setAlias(alias);
        itsConditions.put(alias, cond);
    }
    
    protected Condition getCondition(String alias)
    {
        Condition cond = (Condition) itsConditions.get(alias);
        if (cond == null) {
            throw new RuntimeException("ERROR: condition " + alias + " not found.");
        }
        return cond;
    }
    
    protected void defineTemplate(String templateName)
    {
        // A template name may be defined only once; defineTemplateIfNeeded is the variant that
        // tolerates a second definition.
        if (itsTemplates.put(templateName, new ArrayList()) != null) {
            throw new RuntimeException("ERROR: template already exists.");
        }
    }
    
    protected void defineTemplateIfNeeded(String templateName)
    {
        if (itsTemplates.get(templateName) == null) {
            itsTemplates.put(templateName, new ArrayList());
        }
    }
    
    /**
     * The template must already exist, through defineTemplate or defineTemplateIfNeeded; otherwise
     * instrs is null and the add fails. The instrument is tagged with the file index current at
     * this moment.
     */
    protected void addTemplate(String templateName, Instrument instr)
    {
        List instrs = (List) itsTemplates.get(templateName);
        instr.setFileIndex(itsFileIndex);
        instrs.add(instr);
    }
    
    /**
     * Rules are grouped by the class name the instrument reports, with each class's list created
     * on first use, so instruments keep their parse order within a class.
     */
    protected void addInstrumentationRule(Instrument instr)
    {
        String className = instr.getClassName();
        List instrs = (List) itsRules.get(className);
        if (instrs == null) {
            instrs = new ArrayList();
            itsRules.put(className, instrs);
        }
        instr.setFileIndex(itsFileIndex);
        instrs.add(instr);
    }
    
    /**
     * Same as the single-argument form, except that the caller picks the grouping key rather than
     * the instrument's own class name.
     */
    protected void addInstrumentationRule(String className, Instrument instr)
    {
        List instrs = (List) itsRules.get(className);
        if (instrs == null) {
            instrs = new ArrayList();
            itsRules.put(className, instrs);
        }
        instr.setFileIndex(itsFileIndex);
        instrs.add(instr);
    }
    
    protected Symbol createSymbol(Instrument instr, Symbol leadingToken)
    {
        // Beaver packs line and column into one int position; the instrument takes its start from
        // the first token of its phrase.
        int i = leadingToken.getStart();
        instr.setStartLine(Symbol.getLine(i));
        instr.setStartColumn(Symbol.getColumn(i));
        
        return new Symbol(instr);
    }
    
    protected void displayDetected(String s)
    {
        // Only the first call has an effect, so the detected version is printed at most once per
        // parser, and only in debug mode.
        if (!itHasDetectedVersion) {
            itHasDetectedVersion = true;
            if (itIsDebugMode) System.out.println("Detected AOP " + s);
        }
    }
    
    /**
     * Each callback builds a ":line,col-line,col: ..." message from the symbol's start and end
     * positions, logs it, and bumps a counter. Scanner errors, syntax errors and removed error
     * phrases count as errors, and token removal, insertion and replacement count as warnings.
     */
    protected class ParseEvents
    extends com.ixderio.beaver.Parser.Events
    implements Log
    {
        public void scannerError(Scanner.Exception e) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append("Scanner Error:");
                // The position is included only when the scanner reported a positive line.
                if (e.line > 0) {
                    buf.append(e.line);
                    buf.append(',');
                    buf.append(e.column);
                    buf.append(':');
                }
                buf.append(' ');
                buf.append(e.getMessage());
                ERROR.log(buf.toString());
            }
            itsErrorCount++;
        }
        
        public void syntaxError(Symbol sym) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append(':');
                buf.append(Symbol.getLine(sym.getStart()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getStart()));
                buf.append('-');
                buf.append(Symbol.getLine(sym.getEnd()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getEnd()));
                buf.append(": Syntax Error: unexpected token ");
                // A symbol with no value is shown by its numeric terminal id instead.
                if (sym.value != null) {
                    buf.append('"');
                    buf.append(sym.value);
                    buf.append('"');
                } else {
                    buf.append('#');
                    buf.append(sym.getId());
                }
                ERROR.log(buf.toString());
            }
            itsErrorCount++;
        }
        
        public void unexpectedTokenRemoved(Symbol sym) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append(':');
                buf.append(Symbol.getLine(sym.getStart()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getStart()));
                buf.append('-');
                buf.append(Symbol.getLine(sym.getEnd()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getEnd()));
                buf.append(": Recovered: removed unexpected token ");
                if (sym.value != null) {
                    buf.append('"');
                    buf.append(sym.value);
                    buf.append('"');
                } else {
                    buf.append('#');
                    buf.append(sym.getId());
                }
                WARNING.log(buf.toString());
            }
            itsWarningCount++;
        }
        
        public void missingTokenInserted(Symbol sym) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append(':');
                buf.append(Symbol.getLine(sym.getStart()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getStart()));
                buf.append('-');
                buf.append(Symbol.getLine(sym.getEnd()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getEnd()));
                buf.append(": Recovered: inserted missing token ");
                if (sym.value != null) {
                    buf.append('"');
                    buf.append(sym.value);
                    buf.append('"');
                } else {
                    buf.append('#');
                    buf.append(sym.getId());
                }
                WARNING.log(buf.toString());
            }
            itsWarningCount++;
        }
        
        public void misspelledTokenReplaced(Symbol sym) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append(':');
                buf.append(Symbol.getLine(sym.getStart()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getStart()));
                buf.append('-');
                buf.append(Symbol.getLine(sym.getEnd()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getEnd()));
                buf.append(": Recovered: replaced unexpected token with ");
                if (sym.value != null) {
                    buf.append('"');
                    buf.append(sym.value);
                    buf.append('"');
                    buf.append('\n');
                } else {
                    buf.append('#');
                    buf.append(sym.getId());
                }
                WARNING.log(buf.toString());
            }
            itsWarningCount++;
        }

        public void errorPhraseRemoved(Symbol sym) {
            StringBuffer buf = new StringBuffer();
            synchronized (buf) {
                buf.append(':');
                buf.append(Symbol.getLine(sym.getStart()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getStart()));
                buf.append('-');
                buf.append(Symbol.getLine(sym.getEnd()));
                buf.append(',');
                buf.append(Symbol.getColumn(sym.getEnd()));
                buf.append(": Recovered: removed error phrase");
                ERROR.log(buf.toString());
            }
            itsErrorCount++;
        }
    }
    
    /**
     * These return the live maps and not copies, so the caller sees, and can change, the parser's
     * state.
     */
    Map getTemplates() { return itsTemplates; }
    
    Map getRules() { return itsRules; }
    
    
    
    public static Parser create()
    {
        return new PlugMakerParser();
    }
    
    /**
     * Set this before parsing each file, because every template and rule added afterwards records
     * this index.
     */
    public void setFileIndex(int i)
    {
        itsFileIndex = i;
    }
    
    public void setDebugMode(boolean b)
    {
        itIsDebugMode = b;
    }
    
    public void parse(InputStream is)
        throws IOException, com.ixderio.beaver.Parser.Exception
    {
        // The scanner inherits the parser's debug flag and is held only while a parse runs.
        itsScanner = new PlugMakerScanner(is);
        itsScanner.setDebugMode(itIsDebugMode);
        parse(itsScanner);
        itsScanner = null;
    }
    
    public int getErrorCount()
    {
        return itsErrorCount;
    }
    
    public int getWarningCount()
    {
        return itsWarningCount;
    }

    /**
     * Parses standard input, and any argument turns debug mode on. The exit status is 0 when the
     * parse is clean, 1 when there are only warnings, 2 when there are only errors, and 3 when
     * there are both. A throwable raised during parsing exits with 2, or 3 if warnings were
     * already counted.
     */
    public static void main(String[] args)
    {
        try {
            Parser parser = create();
            try {
                parser.setDebugMode(args.length > 0);
                parser.parse(System.in);
                if (parser.itsErrorCount != 0 || parser.itsWarningCount != 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append(parser.itsErrorCount);
                    buf.append(" error");
                    if (parser.itsErrorCount != 1) buf.append('s');
                    buf.append(", ");
                    buf.append(parser.itsWarningCount);
                    buf.append(" warning");
                    if (parser.itsWarningCount != 1) buf.append('s');
                    System.out.println(buf);
                    if (parser.itsErrorCount == 0) System.exit(1);
                    else if (parser.itsWarningCount == 0) System.exit(2);
                    else System.exit(3);
                } else System.out.println("Parse succeeded.");
            } catch (Throwable th) {
                th.printStackTrace();
                if (parser.itsWarningCount == 0) System.exit(2);
                else System.exit(3);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            System.exit(2);
        }
    }
    
    
    
    
    /**
     * Default debug mode comes from the system property com.ixderio.plugmaker.parser.debug, e.g.
     * -Dcom.ixderio.plugmaker.parser.debug=true.
     */
    private final static boolean DEBUG_PARSER = Boolean.getBoolean("com.ixderio.plugmaker.parser.debug");

    /**
     * Shared by every parser and filled once in the static block below; each primitive type name
     * maps to itself.
     */
    private final static Map itsPredefinedAliases = new HashMap();
    private static void defineAlias(String supportedClass)
    {
        itsPredefinedAliases.put(supportedClass, supportedClass);
    }
    static {
        defineAlias("boolean");
        defineAlias("byte");
        defineAlias("char");
        defineAlias("double");
        defineAlias("float");
        defineAlias("int");
        defineAlias("long");
        defineAlias("short");
    }
    
    private PlugMakerScanner itsScanner;
    private boolean itIsDebugMode;
    private Map itsCodeAliases;
    private Map itsClassAliases;
    private Map itsMethodAliases;
    private Map itsConditions;
    private Map itsTemplates;
    private Map itsRules;

    /**
     * Written by setFileIndex and copied into every Instrument added through addTemplate or
     * addInstrumentationRule.
     */
    private int itsFileIndex;
    private boolean itHasDetectedVersion;
	private int itsWarningCount;
	private int itsErrorCount;
}
