/*
 * Holds instrumentation rules as a tree of Instrument objects and applies each one to a class
 * through an IContext, editing bytecode with the Javassist classes. Class-level rules add
 * interfaces, fields, properties, methods or finalize code. Method-level rules insert code before,
 * after, on throw or finally, or wrap a body; for template ('instanceof') rules they can first
 * generate an override that calls super. Container rules hold children, gate them by a Condition
 * or a method filter, and push the template name down, and each rule accepts that name only once.
 * Static main and execute form a command-line driver that feeds PlugMaker.Compiler.
 */
package com.ixderio.plugmaker;

import com.ixderio.javassist.CannotCompileException;
import com.ixderio.javassist.CtBehavior;
import com.ixderio.javassist.CtClass;
import com.ixderio.javassist.CtConstructor;
import com.ixderio.javassist.CtField;
import com.ixderio.javassist.CtMethod;
import com.ixderio.javassist.CtNewMethod;
import com.ixderio.javassist.NotFoundException;
import com.ixderio.javassist.bytecode.CodeAttribute;
import com.ixderio.sdk.Log;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The Instrument class represents an instrumentation
 * operation to be applied to a class.
 */
abstract public class Instrument implements Log {

    /**
     * Applies this rule to the class held by ctx, reached through ctx.getCtClass(). Lookup and
     * compile failures surface as NotFoundException or CannotCompileException. RulesBlock and
     * FilterMethodBlock catch these for each child and pass them to ctx.reportError.
     */
    public abstract void instrument( IContext ctx )
        throws CannotCompileException,
               NotFoundException;

    /**
     * Appends a readable form of the rule to sb. Container rules append their children's text
     * after their own, so one call describes a whole subtree.
     */
    public abstract void getDescription( StringBuffer sb );

    /**
     * A shared filter with no state of its own, which FilterMethodBlock finds by its full field
     * name through reflection. It feeds a block's child rules the methods declared by the class's
     * interfaces that extend a named interface.
     */
    public static final IMethodFilter ALL_METHODS_OF_INTERFACE = new InstrumentAllMethodsOfInterface( );

    /**
     * Name of the template (instanceof) type; null means an ordinary rule. isTemplate tests it to
     * choose the template path in MethodBased and to silence the interface error in ClassBased.
     */
    private String itsTemplateName;
    /**
     * Source position of the rule, given as file index, line and column, each -1 until set.
     * COMPARATOR sorts rules on these three values in that order.
     */
    private int itsFileIndex = -1;
    private int itsStartLine = -1;
    private int itsStartColumn = -1;

    /**
     * Builds the text through the abstract getDescription(StringBuffer), so subclasses implement
     * only the appending form. ClassBased puts this string in its interface error log.
     */
    public String getDescription( )
    {
        StringBuffer sb = new StringBuffer( );

        synchronized ( sb )
        {
            getDescription( sb );

            return sb.toString( );
        }
    }

    public abstract String getClassName( );

    /**
     * Throws once a name is set, even when the new name is the same. With 'A' set, passing 'B'
     * raises the message: Template name already set (A --> B". A rule that two parents both push a
     * name into therefore fails on the second push.
     */
    public void setTemplateName( String templateName )
    {
        if ( itsTemplateName != null )
        {
            throw new RuntimeException( "Template name already set ("
                                        + itsTemplateName
                                        + " --> "
                                        + templateName
                                        + '"' );
        }

        itsTemplateName = templateName;
    }

    public String getTemplateName( )
    {
        return itsTemplateName;
    }

    public boolean isTemplate( )
    {
        return ( itsTemplateName != null );
    }

    public int getFileIndex( )
    {
        return itsFileIndex;
    }


    public void setFileIndex( int index )
    {
        itsFileIndex = index;
    }


    public int getStartLine( )
    {
        return itsStartLine;
    }


    public void setStartLine( int line )
    {
        itsStartLine = line;
    }


    public int getStartColumn( )
    {
        return itsStartColumn;
    }


    public void setStartColumn( int column )
    {
        itsStartColumn = column;
    }


    /**
     * Protected, so only this class's nested rules and subclasses create instances. Positions
     * start at -1 and the template name starts at null.
     */
    protected Instrument( )
    {
    }

    ///////////////////////////////////////////////
    //
    //   Implement Comparator methods
    //
    ///////////////////////////////////////////////
    public static final Comparator COMPARATOR = new Comparator( )
    {

        // Returns the first nonzero difference of file index, start line and start column. For
        // example, positions (0, 12, 5) and (0, 12, 9) give 5 - 9 = -4, so the first sorts
        // earlier. Two rules at the same position compare as 0, and a sorted set would treat them
        // as one element.
        public int compare( Object o1, Object o2 )
        {
            // Identity short-cut, taken before the casts below.
            if ( o1 == o2 )
            {
                return 0;
            }

            // Both arguments must be Instrument objects; anything else raises ClassCastException.
            Instrument i1 = ( Instrument ) o1;
            Instrument i2 = ( Instrument ) o2;

            int c;

            c = i1.itsFileIndex - i2.itsFileIndex;

            if ( c != 0 )
            {
                return c;
            }

            c = i1.itsStartLine - i2.itsStartLine;

            if ( c != 0 )
            {
                return c;
            }

            c = i1.itsStartColumn - i2.itsStartColumn;

            if ( c != 0 )
            {
                return c;
            }

            // Same file and position: call them equal.
            return 0;
        }


        // Only this same comparator is equal to it.
        public boolean equals( Object o )
        {
            return ( o == this );
        }
    };


    /**
     * Base for rules tied to one class name, which may be null for rules created inside blocks and
     * filters. instrument skips interfaces and passes classes on to instrumentMethod.
     */
    static abstract class ClassBased extends Instrument
    {
        /**
         * Both accessors return the name given at construction. Subclasses call _getClassName
         * directly.
         */
        public String getClassName( )
        {
            return _getClassName( );
        }

        public String _getClassName( )
        {
            return itsClassName;
        }

        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        private final String itsClassName;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        protected ClassBased( String className )
        {
            itsClassName = className;
        }


        /**
         * Class-based rules never change interfaces. A template rule returns silently on an
         * interface. A non-template rule logs an error with its description and returns without
         * throwing.
         */
        public void instrument( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            // If we're instrumenting an interface, ignore it
            CtClass cc = ctx.getCtClass( );

            if ( cc.isInterface( ) )
            {
                if ( !isTemplate( ) )
                {
                    ERROR.log( "Trying to instrument an interface ",
                               cc.getName( ),
                               "\n",
                               getDescription( ) );
                }

                return;
            }

            // Take care of it
            instrumentMethod( ctx );
        }

        /**
         * Does the rule's work on a class that is not an interface; in ClassBased it is called
         * only from instrument.
         */
        protected abstract void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException;
    }


    /**
     * This class represents a method based instrumentation operation.
     */
    static abstract class MethodBased extends ClassBased
    {
        ///////////////////////////////////////
        //
        //   Constants
        //
        ///////////////////////////////////////
        protected final static CodeVarExpansion.IVarExpansion[] BASIC_VAR_EXPANSION_PLUGINS = {
            CodeVarExpansion.WRAPPED, CodeVarExpansion.WRAPPED_RETURN,
            CodeVarExpansion.METHOD_NAME,
            CodeVarExpansion.METHOD_SIG
        };

        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        MethodSig itsMethodSig;
        /**
         * The rule code exactly as written, kept for getDescription. itsCodeExpansion produces the
         * text that is actually compiled.
         */
        String itsCode;

        /**
         * Built once in the constructor from the plugin list, the code and the signature.
         * getExpandedCode evaluates it against each concrete method.
         */
        CodeVarExpansion itsCodeExpansion;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        MethodBased( String className,
                     MethodSig methodSig,
                     String code,
                     CodeVarExpansion.IVarExpansion[] varExpansionPlugins )
        {
            super( className );
            // The default target signature. FilterMethodBlock supplies other signatures through
            // instrumentMethod(ctx, sig), and getDescription skips a null one.
            itsMethodSig = methodSig;
            itsCode = code;

            itsCodeExpansion = new CodeVarExpansion( varExpansionPlugins,
                                                     itsCode,
                                                     itsMethodSig ); // may be null
        }


        /**
         * Uses the rule's own signature. FilterMethodBlock bypasses this method and calls the
         * two-argument form with the signatures a filter chooses.
         */
        protected void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            instrumentMethod( ctx,
                              itsMethodSig );
        }

        /**
         * isTemplate chooses the path. A template rule may build an override from the superclass,
         * while an ordinary rule needs the method to be declared on the class itself.
         */
        protected void instrumentMethod( IContext ctx, MethodSig methodSig )
            throws CannotCompileException,
                   NotFoundException
        {
            if ( isTemplate( ) )
            {
                executeTemplateRule( ctx,
                                     methodSig );
            }
            else
            {
                executeNonTemplateRule( ctx,
                                        methodSig );
            }
        }

        /**
         * Edits a method or constructor already on the class, found by lookup. Each implementation
         * here calls ctx.markModified() after editing.
         */
        protected abstract void instrumentExistingMethod( IContext ctx, CtBehavior behavior )
            throws CannotCompileException,
                   NotFoundException;

        /**
         * code is the line of code that should be added to the body
         * of the overriding method:
         *
         *  eg: if the overriding method returns am object, then code would be
         *
         *   "return super.makeItString( $$ );"
         *
         * otherwise it would be:
         *
         *   "super.makeItString( $$ );"
         *
         */
        protected abstract void instrumentMethodFromSuperClass( IContext ctx, CtBehavior behavior,
                                                                String code )
            throws CannotCompileException,
                   NotFoundException;

        /**
         * Ordinary path: the method must be declared on the class being instrumented. An abstract
         * declaration has no body to edit, so it is rejected with a NotFoundException that names
         * the signature and the class.
         */
        protected void executeNonTemplateRule( IContext ctx, MethodSig sig )
            throws CannotCompileException,
                   NotFoundException
        {
            CtClass cc = ctx.getCtClass( );

            CtBehavior behavior;

            behavior = ctx.getDeclaredCtMethod( cc,
                                                sig.getMethodName( ),
                                                sig.getParameterTypes( ) );

            if ( testBit( behavior.getModifiers( ),
                          Modifier.ABSTRACT ) )
            {
                throw new NotFoundException( "Method "
                                             + sig.getSignature( )
                                             + " is abstract on class "
                                             + cc.getName( ) );
            }

            instrumentExistingMethod( ctx,
                                      behavior );
        }

        /**
         * Template path, tried in order. A declared method that is not abstract is edited in
         * place. Otherwise the class needs a superclass that is not reported assignable from the
         * template type, plus an inherited method that is neither abstract nor final. Then an
         * override that calls super is generated and edited. Each failed check returns quietly, so
         * a template rule skips classes where it does not apply.
         */
        protected void executeTemplateRule( IContext ctx, MethodSig sig )
            throws CannotCompileException,
                   NotFoundException
        {
            CtClass cc = ctx.getCtClass( );

            // Try using simple method signature
            try
            {
                // Only NotFoundException is caught, so a method not declared here falls through to
                // the superclass path. Other failures still propagate.
                CtBehavior declaredMethod = ctx.getDeclaredCtMethod( cc,
                                                                     sig.getMethodName( ),
                                                                     sig.getParameterTypes( ) );

                // If method is abstract, ignore
                if ( testBit( declaredMethod.getModifiers( ),
                              Modifier.ABSTRACT ) )
                {
                    // An abstract declaration ends the whole template rule; it does not fall back
                    // to the superclass path.
                    return;
                }

                instrumentExistingMethod( ctx,
                                          declaredMethod );

                return;
            }

            catch ( NotFoundException e )
            {
                // Not declared here: fall back to the superclass
            }

            ClassInfo templateClassInfo = ctx.getSuperClassInfo( );

            // Nothing to do without a superclass
            if ( templateClassInfo == null )
            {
                return;
            }

            // Name of the template class
            String templateClassName = _getClassName( );

            // Falls back to the template name when the rule has no class name, as with the
            // Implement rules that RulesBlock prepends with a null name.
            if ( templateClassName == null )
            {
                templateClassName = getTemplateName( );
            }

            // Ignore when template class is compatible with super class
            try
            {
                // When the superclass info reports the template type as assignable, the rule
                // returns without generating an override. An IOException during that check is
                // rethrown as NotFoundException, with the superclass name and the cause.
                if ( templateClassInfo.isAssignableFrom( ctx.getPlugMaker( ),
                                                         ctx.getClassLoader( ),
                                                         templateClassName ) )
                {
                    return;
                }
            }

            catch ( IOException e )
            {
                throw new NotFoundException( "Could not climb up class hiearchy of "
                                             + templateClassInfo.getClassName( ),
                                             e );
            }

            //
            // Try to find super method
            //
            CtMethod superMethod = null;

            try
            {
                // Looks the method up by name and parameter types through the context, and a
                // NotFoundException ends the rule quietly. The cast to CtMethod supplies the
                // return, parameter and exception types used for the override.
                superMethod = ( CtMethod ) ctx.getCtMethod( cc,
                                                            sig.getMethodName( ),
                                                            sig.getParameterTypes( ) );
            }

            catch ( NotFoundException e )
            {
                return;
            }

            int superMethodModifiers = superMethod.getModifiers( );

            // If the method on the superclass is abstract forget it
            if ( testBit( superMethodModifiers,
                          Modifier.ABSTRACT ) )
            {
                return;
            }

            // If the method on the superclass is final forget it
            if ( testBit( superMethodModifiers,
                          Modifier.FINAL ) )
            {
                // The warning appears only in debug mode; otherwise a final superclass method is
                // skipped without a trace.
                if ( DEBUG_MODE )
                {
                    WARNING.log( "The method ",
                                 sig.getMethodName( ),
                                 " from superclass ",
                                 templateClassInfo.getClassName( ),
                                 " cannot be overridden in class ",
                                 cc.getName( ),
                                 " because it is marked as final." );
                }

                return;
            }

            // Otherwise define the method

            CtClass returnType = superMethod.getReturnType( );

            // Creates a method with the superclass's return, parameter and exception types. Its
            // null body is only a placeholder, and each instrumentMethodFromSuperClass here
            // replaces it with setBody.
            CtMethod template = CtNewMethod.make( returnType,
                                                  sig.getMethodName( ),
                                                  superMethod.getParameterTypes( ),
                                                  superMethod.getExceptionTypes( ),
                                                  null,
                                                  cc );

            // Copies the modifiers of the superclass method, so the override keeps its visibility.
            // Abstract and final were already excluded above.
            template.setModifiers( superMethod.getModifiers( ) );

            // The override is added before its real body exists; the instrumentation step below
            // edits it in place.
            cc.addMethod( template );

            StringBuffer buffer = new StringBuffer( );
            String superMethodCall;

            synchronized ( buffer )
            {
                // A return is added only for non-void types. For a method 'getName' returning
                // String this gives " return super.getName($$); ", and for a void 'close' it gives
                // "super.close($$); ". $$ expands to all of the override's arguments.
                if ( ( returnType != null ) && ( !returnType.equals( CtClass.voidType ) ) )
                {
                    buffer.append( " return " );
                }

                buffer.append( "super." ).append( sig.getMethodName( ) ).append( "($$); " );

                superMethodCall = buffer.toString( );
            }

            // Do the instrumentation
            instrumentMethodFromSuperClass( ctx,
                                            template,
                                            superMethodCall );
        }

        /**
         * Expands the rule code for one concrete method. wrappedMethodName is null for the
         * insertion rules and names the callee for WrapMethod.
         */
        protected String getExpandedCode( CtBehavior methodToInstrument, String wrappedMethodName )
            throws com.ixderio.javassist.NotFoundException
        {
            return itsCodeExpansion.eval( methodToInstrument,
                                          wrappedMethodName );
        }
    }


    /**
     * Inserts the rule code at the start of the method body.
     */
    static class Before extends MethodBased
    {
        public Before( String className,
                       MethodSig sig,
                       String code )
        {
            super( className,
                   sig,
                   code,
                   BASIC_VAR_EXPANSION_PLUGINS );
        }


        protected void instrumentExistingMethod( IContext ctx, CtBehavior behavior )
            throws CannotCompileException,
                   NotFoundException
        {
            // The expansion is done per method, so the same rule can yield different text for each
            // method it touches.
            String code = getExpandedCode( behavior,
                                           null );

            // Constructors receive the code after their super() or this() call through
            // insertBeforeBody, so it runs once the object is initialised. insertBefore on a
            // constructor would place the code ahead of that call.
            if ( behavior instanceof CtConstructor )
            {
                ( ( CtConstructor ) behavior ).insertBeforeBody( code );
            }
            else
            {
                behavior.insertBefore( code );
            }

            ctx.markModified( );
        }


        /**
         * For a generated override, the body is the expanded code followed by the super call. For
         * example, expanded 'log();' and call ' return super.f($$); ' give '{ log(); return
         * super.f($$);  }'. The two strings are joined with no separator, so the expanded code
         * must end as a complete statement.
         */
        protected void instrumentMethodFromSuperClass( IContext ctx, CtBehavior behavior,
                                                       String code )
            throws CannotCompileException,
                   NotFoundException
        {
            String expandedCode = getExpandedCode( behavior,
                                                   null );

            StringBuffer sb = new StringBuffer( );

            synchronized ( sb )
            {
                sb.append( "{ " ).append( expandedCode ).append( code ).append( " }" );

                behavior.setBody( sb.toString( ) );

                ctx.markModified( );
            }
        }


        /**
         * Produces 'before ', an optional class name, the signature, a newline and the raw code.
         * After, OnThrow, Finally and WrapMethod use the same layout with their own keyword.
         */
        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "before " );

            if ( className != null )
            {
                sb.append( className ).append( ' ' );
            }

            if ( itsMethodSig != null )
            {
                itsMethodSig.getSignature( sb );
            }

            sb.append( "\n" ).append( itsCode );
        }
    }


    /**
     * Adds the rule code after the method body.
     */
    static class After extends MethodBased
    {
        public After( String className,
                      MethodSig sig,
                      String code )
        {
            super( className,
                   sig,
                   code,
                   BASIC_VAR_EXPANSION_PLUGINS );
        }


        /**
         * insertAfter without the finally flag runs the code only when the method returns
         * normally, not when an exception leaves it.
         */
        protected void instrumentExistingMethod( IContext ctx, CtBehavior behavior )
            throws CannotCompileException,
                   NotFoundException
        {
            behavior.insertAfter( getExpandedCode( behavior,
                                                   null ) );

            ctx.markModified( );
        }


        /**
         * Sets the body to the super call alone, then appends the expanded code with insertAfter,
         * so the code runs after super returns normally. The expansion is computed before setBody
         * changes the method.
         */
        protected void instrumentMethodFromSuperClass( IContext ctx, CtBehavior behavior,
                                                       String code )
            throws CannotCompileException,
                   NotFoundException
        {
            String expandedCode = getExpandedCode( behavior,
                                                   null );

            StringBuffer sb = new StringBuffer( );

            synchronized ( sb )
            {
                sb.append( "{ " ).append( code ).append( " }" );

                behavior.setBody( sb.toString( ) );

                behavior.insertAfter( expandedCode );

                ctx.markModified( );
            }
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "after " );

            if ( className != null )
            {
                sb.append( className ).append( ' ' );
            }

            if ( itsMethodSig != null )
            {
                itsMethodSig.getSignature( sb );
            }

            sb.append( "\n" ).append( itsCode );
        }
    }


    /**
     * Runs the rule code when the method throws, then rethrows.
     */
    static class OnThrow extends MethodBased
    {
        public OnThrow( String className,
                        MethodSig sig,
                        String code )
        {
            super( className,
                   sig,
                   code,
                   BASIC_VAR_EXPANSION_PLUGINS );
        }


        /**
         * Wraps the whole body in a catch of java.lang.Throwable that runs the code and then
         * rethrows $e, the caught exception. Callers still see the same exception.
         */
        protected void instrumentExistingMethod( IContext ctx, CtBehavior behavior )
            throws CannotCompileException,
                   NotFoundException
        {
            String code = getExpandedCode( behavior,
                                           null );

            behavior.addCatch( "{"
                               + code
                               + "throw $e; }",
                               ctx.getCtClass( "java.lang.Throwable" ) );

            ctx.markModified( );
        }


        /**
         * Builds '{ try { <super call> } catch (java.lang.Throwable e) { <code> throw e; } }'.
         * Here the caught exception is a local named e, not $e as in instrumentExistingMethod, and
         * rule code that refers to the exception sees that difference.
         */
        protected void instrumentMethodFromSuperClass( IContext ctx, CtBehavior behavior,
                                                       String code )
            throws CannotCompileException,
                   NotFoundException
        {
            String expandedCode = getExpandedCode( behavior,
                                                   null );

            StringBuffer sb = new StringBuffer( );

            synchronized ( sb )
            {
                sb.append( "{ try { " ).append( code ).append( " }" ).append( " catch (java.lang.Throwable e) { " ).append( expandedCode ).append( " throw e; } }" );

                behavior.setBody( sb.toString( ) );

                ctx.markModified( );
            }
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "onthrow " );

            if ( className != null )
            {
                sb.append( className ).append( ' ' );
            }

            if ( itsMethodSig != null )
            {
                itsMethodSig.getSignature( sb );
            }

            sb.append( "\n" ).append( itsCode );
        }
    }


    /**
     * Runs the rule code however the method exits.
     */
    static class Finally extends MethodBased
    {
        public Finally( String className,
                        MethodSig sig,
                        String code )
        {
            super( className,
                   sig,
                   code,
                   BASIC_VAR_EXPANSION_PLUGINS );
        }


        /**
         * The true flag makes insertAfter run the code both on normal return and when an exception
         * is thrown, like a finally block.
         */
        protected void instrumentExistingMethod( IContext ctx, CtBehavior behavior )
            throws CannotCompileException,
                   NotFoundException
        {
            behavior.insertAfter( getExpandedCode( behavior,
                                                   null ),
                                  true );

            ctx.markModified( );
        }


        /**
         * Builds '{ try { <super call>} finally { <code> } }', so generated overrides get the same
         * exit behaviour as existing methods.
         */
        protected void instrumentMethodFromSuperClass( IContext ctx, CtBehavior behavior,
                                                       String code )
            throws CannotCompileException,
                   NotFoundException
        {
            String expandedCode = getExpandedCode( behavior,
                                                   null );

            StringBuffer sb = new StringBuffer( );

            synchronized ( sb )
            {
                sb.append( "{ try { " ).append( code ).append( "} finally { " ).append( expandedCode ).append( " } }" );

                behavior.setBody( sb.toString( ) );

                ctx.markModified( );
            }
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "finally " );

            if ( className != null )
            {
                sb.append( className ).append( ' ' );
            }

            if ( itsMethodSig != null )
            {
                itsMethodSig.getSignature( sb );
            }

            sb.append( "\n" ).append( itsCode );
        }
    }


    /**
     * Replaces a method body with the expanded rule code, and the expansion is told which name to
     * call for the original logic.
     */
    static class WrapMethod extends MethodBased
    {
        private final static CodeVarExpansion.IVarExpansion[] WRAP_VAR_EXPANSION_PLUGINS = {
            CodeVarExpansion.WRAPPED, CodeVarExpansion.WRAPPED_RETURN,
            CodeVarExpansion.METHOD_NAME,
            CodeVarExpansion.METHOD_SIG
        };

        public WrapMethod( String className,
                           MethodSig sig,
                           String code )
        {
            super( className,
                   sig,
                   code,
                   WRAP_VAR_EXPANSION_PLUGINS );
        }


        /**
         * Moves the original bytecode to a new method and gives the old method a wrapper body.
         * behavior is cast to CtMethod, so this path accepts methods and not constructors.
         */
        protected void instrumentExistingMethod( IContext ctx, CtBehavior behavior )
            throws CannotCompileException,
                   NotFoundException
        {
            CtClass cc = ctx.getCtClass( ); // do not use declaring class.....
            CtClass testClass = ctx.getCtClass( );

            if ( testClass != cc )
            {
                throw new CannotCompileException( "Instrumented class does not match declaring class." );
            }

            // First remove the method's code...
            CodeAttribute attribute = behavior.getMethodInfo2( ).getCodeAttribute( );

            // Detaching the code attribute keeps the original instructions in attribute. The
            // original method stays bodiless until setWrapperBody gives it new code.
            behavior.getMethodInfo2( ).removeCodeAttribute( );

            // Now move method's code to a new $wrapped wrapped method
            String wrappedMethodName = "ixderio" + '$'
                                       + ctx.getUniqueNumber( )
                                       + '$'
                                       + behavior.getName( );

            // The copy keeps the signature and modifiers under the new name: the fixed prefix,
            // '$', the unique number, '$' and the method name. With unique number 7 and method
            // 'save', the name ends in '$7$save', so repeated wraps of one method get different
            // names.
            CtMethod wrapped = CtNewMethod.copy( ( CtMethod ) behavior,
                                                 wrappedMethodName,
                                                 cc,
                                                 null );

            // Puts the saved instructions on the copy, so the copy runs what the original did
            // before the wrap.
            wrapped.getMethodInfo2( ).setCodeAttribute( attribute );

            cc.addMethod( wrapped );

            // Finally define the new body
            setWrapperBody( ctx,
                            behavior,
                            wrappedMethodName );
        }


        /**
         * A generated override has no body of its own to move, so the expansion is given
         * 'super.<name>' as the callee, for example 'super.save'. The code argument is not used
         * here.
         */
        protected void instrumentMethodFromSuperClass( IContext ctx, CtBehavior behavior,
                                                       String code )
            throws CannotCompileException,
                   NotFoundException
        {
            setWrapperBody( ctx,
                            behavior,
                            "super." + behavior.getName( ) );
        }


        /**
         * The result of the expansion, with wrappedMethodName passed as the callee name, replaces
         * the whole body of methodToWrap.
         */
        private void setWrapperBody( IContext ctx, CtBehavior methodToWrap,
                                     String wrappedMethodName )
            throws CannotCompileException,
                   NotFoundException
        {
            String code = getExpandedCode( methodToWrap,
                                           wrappedMethodName );

            methodToWrap.setBody( code );

            ctx.markModified( );
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "wrap " );

            if ( className != null )
            {
                sb.append( className ).append( ' ' );
            }

            if ( itsMethodSig != null )
            {
                itsMethodSig.getSignature( sb );
            }

            sb.append( "\n" ).append( itsCode );
        }
    }


    /**
     * Adds rule code to the class's finalize method, creating one if needed.
     */
    static class Finalize extends ClassBased
    {
        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        String itsCode;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        public Finalize( String className,
                         String code )
        {
            super( className );

            itsCode = code;
        }


        /**
         * instrumentMethod
         *
         * @param ctx
         * @exception CannotCompileException
         * @exception NotFoundException
         */
        public void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            CtClass cc = ctx.getCtClass( );
            CtMethod finalizeMethod;

            try
            {
                CtClass[] params = {
                    
                };

                // The empty parameter array selects the declared no-argument finalize only; an
                // inherited finalize is not found here.
                finalizeMethod = cc.getDeclaredMethod( "finalize",
                                                       params );
                // An existing finalize gets the rule code at its start.
                finalizeMethod.insertBefore( itsCode );

                ctx.markModified( );
            }

            catch ( NotFoundException e )
            {
                // If a finalize method does not exist, insert what is necessary to create it
                StringBuffer buf = new StringBuffer( );

                // The generated method runs the rule code and then super.finalize(). For example,
                // code 'close();' gives 'protected void finalize() throws
                // java.lang.Throwable{close();super.finalize();}'.
                buf.append( "protected void finalize() throws java.lang.Throwable{" );

                buf.append( itsCode );

                buf.append( "super.finalize();" );

                buf.append( "}" );

                finalizeMethod = CtNewMethod.make( buf.toString( ),
                                                   cc );

                cc.addMethod( finalizeMethod );

                ctx.markModified( );
            }
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "finalize " );

            if ( className != null )
            {
                sb.append( className );
            }

            sb.append( "\n" ).append( itsCode );
        }
    }


    /**
     * Makes the class declare an extra interface.
     */
    static class Implement extends ClassBased
    {
        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        String itsInterfaceName;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        public Implement( String className,
                          String interfaceName )
        {
            super( className );
            itsInterfaceName = interfaceName;
        }


        /**
         * instrumentMethod
         *
         * @param ctx
         * @exception CannotCompileException
         * @exception NotFoundException
         */
        public void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            // Check if the class already implements this interface - and if it does, then we're done.
            try
            {
                // Checks only the interfaces listed on the class's own ClassInfo. A match logs at
                // info level and returns with no change.
                ClassInfo classInfo = ctx.getClassInfo( );

                if ( classInfo.getInterfaces( ) != null )
                {
                    String[] interfaces = classInfo.getInterfaces( );
                    int length = interfaces.length;

                    for ( int i = 0; i < length; ++i )
                    {
                        if ( itsInterfaceName.equals( interfaces[ i ] ) )
                        {
                            INFO.log( classInfo.getClassName( )
                                      + " already implements "
                                      + itsInterfaceName );

                            return;
                        }
                    }
                }
            }

            catch ( Throwable t )
            {
                // Any failure while reading the class info, including runtime errors, is logged
                // and skips the rule instead of reaching the caller.
                ERROR.log( "Instrument: instrumentation aborted: unexpected error",
                           t );

                return;
            }

            // Resolves the interface through the context and adds it to the class's interface
            // list. Only the declaration is added, not any methods.
            CtClass ctInterface = ctx.getCtClass( itsInterfaceName );

            ctx.getCtClass( ).addInterface( ctInterface );

            ctx.markModified( );
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "implement " ).append( itsInterfaceName );

            if ( className != null )
            {
                sb.append( " on " ).append( className );
            }
        }
    }


    /**
     * Adds a field with the given modifier bits, type name and name.
     */
    static class Field extends ClassBased
    {
        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        protected int itsAccess;
        protected String itsFieldType;
        protected String itsFieldName;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        public Field( String className,
                      int access,
                      String type,
                      String name )
        {
            super( className );
            itsAccess = access;
            itsFieldType = type;
            itsFieldName = name;
        }


        /**
         * instrumentMethod
         *
         * @param ctx
         * @exception CannotCompileException
         * @exception NotFoundException
         */
        public void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            // markModified is called only when the field was actually added, because addCtField
            // returns null for a duplicate.
            CtField newField = addCtField( ctx );

            if ( newField != null )
            {
                ctx.markModified( );
            }
        }

        /**
         * Resolves the field type by name, creates the field with itsAccess and adds it to the
         * class. A CannotCompileException whose message is exactly 'duplicate field: <name>'
         * counts as already present: it is logged at info level and null is returned. Any other
         * exception is rethrown. Property reuses this method.
         */
        public CtField addCtField( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            CtClass cls = ctx.getCtClass( );
            CtClass fieldCls = ctx.getCtClass( itsFieldType );
            CtField newField = new CtField( fieldCls,
                                           itsFieldName,
                                           cls );

            newField.setModifiers( itsAccess );

            try
            {
                cls.addField( newField );

                return newField;
            }

            catch ( CannotCompileException e )
            {
                String msg = e.getMessage( );

                if ( ( msg != null ) && ( msg.equals( "duplicate field: " + itsFieldName ) ) )
                {
                    INFO.log( ctx.getClassInfo( ).getClassName( )
                              + " already has a field called "
                              + itsFieldName );

                    return null;
                }

                throw e;
            }
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( _getLabelName( ) );

            if ( className != null )
            {
                sb.append( ' ' ).append( className );
            }

            sb.append( " as " );

            // Only an exact public, private or protected value prints a word. Access 1 gives
            // 'field C as public int n', while 9 (public static) matches no case and gives 'field
            // C as  int n' with two spaces.
            switch ( itsAccess )
            {
                case Modifier.PUBLIC:
                    sb.append( "public" );

                    break;

                case Modifier.PRIVATE:
                    sb.append( "private" );

                    break;

                case Modifier.PROTECTED:
                    sb.append( "protected" );

                    break;
            }

            sb.append( ' ' ).append( itsFieldType ).append( ' ' ).append( itsFieldName );
        }

        /**
         * Property overrides this to change only the first word of the description.
         */
        protected String _getLabelName( )
        {
            return "field";
        }
    }


    /**
     * Adds a field plus a getter and a setter for it.
     */
    static class Property extends Field
    {
        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        public Property( String className,
                         int access,
                         String type,
                         String name )
        {
            super( className,
                   access,
                   type,
                   name );
        }


        /**
         * instrumentMethod
         *
         * @param ctx
         * @exception CannotCompileException
         * @exception NotFoundException
         */
        public void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            // First add the field (if it isn't there)
            CtField field = addCtField( ctx );

            // When the field already exists, null comes back and no accessors are added, so
            // running the rule again adds nothing.
            if ( field == null )
            {
                return;
            }

            // Accessor names are 'get' or 'set' joined to the field name as written. For example,
            // field 'count' gives 'getcount' and 'setcount'.
            CtMethod getter = CtNewMethod.getter( "get" + itsFieldName,
                                                  field );
            CtMethod setter = CtNewMethod.setter( "set" + itsFieldName,
                                                  field );

            CtClass cls = ctx.getCtClass( );

            // The setter is added before the getter. A failure on either propagates after the
            // field is already in the class.
            cls.addMethod( setter );
            cls.addMethod( getter );

            ctx.markModified( );
        }

        protected String _getLabelName( )
        {
            return "property";
        }
    }


    /**
     * Adds a new method compiled from source code.
     */
    static class Method extends ClassBased
    {
        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        protected int itsAccess;
        protected String itsReturnType;
        protected MethodSig itsMethodSig;
        protected String itsCode;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        public Method( String className,
                       int access,
                       String returnType,
                       MethodSig methodSig,
                       String code )
        {
            super( className );
            itsAccess = access;
            itsReturnType = returnType;
            itsMethodSig = methodSig;
            itsCode = code;
        }


        /**
         * instrumentMethod
         *
         * @param ctx
         * @exception CannotCompileException
         * @exception NotFoundException
         */
        public void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            if ( addCtMethod( ctx ) )
            {
                ctx.markModified( );
            }
        }

        /**
         * Compiles itsCode as the body of a new method with the resolved return and parameter
         * types, applies itsAccess and adds it. It returns false, after an info log, only when the
         * message is exactly 'duplicate method: <name> in <class>'. Other compile errors are
         * rethrown.
         */
        public boolean addCtMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            CtClass cc = ctx.getCtClass( );
            CtClass returnCls = ctx.getCtClass( itsReturnType );
            CtClass[] params = getParams( ctx,
                                          itsMethodSig.getParameterTypes( ) );

            CtMethod newMethod = CtNewMethod.make( returnCls,
                                                   itsMethodSig.getMethodName( ),
                                                   params,
                                                   null,
                                                   itsCode,
                                                   cc );

            newMethod.setModifiers( itsAccess );

            try
            {
                cc.addMethod( newMethod );
                return true;
            }

            catch ( CannotCompileException e )
            {
                String msg = e.getMessage( );
                String methodName = itsMethodSig.getMethodName( );

                if ( ( msg != null ) && ( msg.equals( "duplicate method: " + methodName + " in " + cc.getName( ) ) ) )
                {
                    INFO.log( ctx.getClassInfo( ).getClassName( )
                              + " already has a method called "
                              + methodName );

                    return false;
                }

                throw e;
            }
        }

        /**
         * Resolves each type name through the context, keeping the order. A null array yields
         * null, and an empty array yields an empty array.
         */
        private static CtClass[] getParams( IContext ctx, String[] types )
            throws NotFoundException
        {
            if ( types == null )
            {
                return null;
            }

            int paramCount = types.length;
            CtClass[] params = new CtClass[ paramCount ];

            for ( int i = 0; i < paramCount; i++ )
            {
                params[ i ] = ctx.getCtClass( types[ i ] );
            }

            return params;
        }


        public void getDescription( StringBuffer sb )
        {
            String className = _getClassName( );

            sb.append( "method " );

            if ( className != null )
            {
                sb.append( className );
            }

            // Uses the same exact-match switch as Field, so combined modifier bits print no access
            // word.
            switch ( itsAccess )
            {
                case Modifier.PUBLIC:
                    sb.append( " public" );

                    break;

                case Modifier.PRIVATE:
                    sb.append( " private" );

                    break;

                case Modifier.PROTECTED:
                    sb.append( " protected" );

                    break;
            }

            sb.append( ' ' ).append( itsReturnType ).append( ' ' );
            itsMethodSig.getSignature( sb );
        }
    }


    /**
     * Applies one child rule only when the condition holds for the current context, and checks the
     * condition again on each instrument call.
     */
    static class If extends Instrument
    {
        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        Condition itsCondition;
        Instrument itsChild;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        public If( Condition condition, Instrument child )
        {
            itsCondition = condition;
            itsChild = child;
        }


        public void instrument( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            if ( itsCondition.eval( ctx ) )
            {
                itsChild.instrument( ctx );
            }
        }


        /**
         * getClassName
         *
         * @return a java.lang.String
         */
        public String getClassName( )
        {
            // Reports the child's class name, because If has none of its own.
            return itsChild.getClassName( );
        }


        public void getDescription( StringBuffer sb )
        {
            sb.append( "if " );
            itsCondition.getDescription( sb );
            sb.append( " " );
            itsChild.getDescription( sb );
        }

        /**
         * Sets the name on this rule and then on the child, so both reject any later name.
         */
        public void setTemplateName( String templateName )
        {
            super.setTemplateName( templateName );
            itsChild.setTemplateName( templateName );
        }
    }


    /**
     * Runs a list of child rules in order against one class, keeping one child's failure away from
     * the others.
     */
    static class RulesBlock extends ClassBased
    {
        /**
         * The child rules. insertCondition replaces this array with a single IfBlock that holds
         * the previous array.
         */
        Instrument[] itsChildren;

        /**
         * Block for a named class: one Implement rule per listed interface comes before the given
         * rules.
         */
        public static RulesBlock createClass( String className, List interfaces,
                                              List rules )
        {
            rules = prependImplementsRules( interfaces,
                                            rules );

            return new RulesBlock( className,
                                   rules );
        }

        /**
         * Works as createClass does, then marks the block as a template for className.
         * setTemplateName also marks every child, so the method rules take the template path.
         */
        public static RulesBlock createInstanceOf( String className, List interfaces,
                                                   List rules )
        {
            rules = prependImplementsRules( interfaces,
                                            rules );

            RulesBlock block = new RulesBlock( className,
                                               rules );

            block.setTemplateName( className );

            return block;
        }

        /**
         * Merges both lists into a new list, treating a null list as empty. For interfaces [A, B]
         * and rules [r1] the result is [Implement A, Implement B, r1]. The Implement rules get a
         * null class name and act on whatever class the block is applied to.
         */
        private static List prependImplementsRules( List interfaces, List rules )
        {
            int interfaceCount = ( interfaces == null ) ? 0 : interfaces.size( );
            int ruleCount = ( rules == null ) ? 0 : rules.size( );

            ArrayList result = new ArrayList( interfaceCount + ruleCount );

            for ( int i = 0; i < interfaceCount; i++ )
            {
                result.add( new Instrument.Implement( null,
                                                      ( String ) interfaces.get( i ) ) );
            }

            if ( ruleCount > 0 )
            {
                result.addAll( rules );
            }

            return result;
        }

        /**
         * Copies the list into a fresh array, so rules must not be null.
         */
        protected RulesBlock( String className, List rules )
        {
            super( className );
            itsChildren = new Instrument[ rules.size( ) ];
            rules.toArray( itsChildren );
        }

        /**
         * Keeps the given array itself, not a copy, and uses no class name. insertCondition uses
         * this to nest the existing children.
         */
        protected RulesBlock( Instrument[] rules )
        {
            super( null );
            itsChildren = rules;
        }

        /**
         * Each child runs in turn. Any Throwable from a child goes to ctx.reportError and the loop
         * goes on, so a failing rule does not stop the rules after it.
         */
        protected void instrumentMethod( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            int childCount = itsChildren.length;

            for ( int i = 0; i < childCount; i++ )
            {
                Instrument child = itsChildren[ i ];

                try
                {
                    child.instrument( ctx );
                }

                catch ( Throwable t )
                {
                    ctx.reportError( child,
                                     t );
                }
            }
        }

        /**
         * Template blocks start with 'instanceof <name> '. The child descriptions follow, joined
         * with no separator.
         */
        public void getDescription( StringBuffer sb )
        {
            String templateName = getTemplateName( );

            if ( templateName != null )
            {
                sb.append( "instanceof " ).append( templateName ).append( ' ' );
            }

            int childCount = itsChildren.length;

            for ( int i = 0; i < childCount; i++ )
            {
                itsChildren[ i ].getDescription( sb );
            }
        }

        /**
         * Pushes the name to every child. A child that already has a name throws, because
         * setTemplateName allows a single assignment.
         */
        public void setTemplateName( String templateName )
        {
            super.setTemplateName( templateName );

            int childCount = itsChildren.length;

            for ( int i = 0; i < childCount; i++ )
            {
                itsChildren[ i ].setTemplateName( templateName );
            }
        }

        /**
         * Makes all current children depend on cond by nesting them in one IfBlock. A second call
         * nests two IfBlocks, so both conditions must hold.
         */
        public void insertCondition( Condition cond )
        {
            itsChildren = new Instrument[]{
                new IfBlock( cond,
                             itsChildren )
            };
        }
    }


    /**
     * A rule block whose children run only when a condition holds.
     */
    static class IfBlock extends RulesBlock
    {
        Condition itsCondition;

        /**
         * The list form goes through the copying constructor with a null class name.
         */
        public IfBlock( Condition condition, List rules )
        {
            super( null,
                   rules );
            itsCondition = condition;
        }

        /**
         * The array form shares the given array without copying it.
         */
        public IfBlock( Condition condition, Instrument[] rules )
        {
            super( rules );
            itsCondition = condition;
        }

        /**
         * Tests the condition first. It then runs the inherited ClassBased.instrument, which also
         * skips interfaces before running the children.
         */
        public void instrument( IContext ctx )
            throws CannotCompileException,
                   NotFoundException
        {
            if ( itsCondition.eval( ctx ) )
            {
                super.instrument( ctx );
            }
        }

        /**
         * Wraps the children's text as 'if <condition>', a newline, then the text inside braces.
         */
        public void getDescription( StringBuffer sb )
        {
            sb.append( "if " );
            itsCondition.getDescription( sb );
            sb.append( "\n{" );
            super.getDescription( sb );
            sb.append( '}' );
        }
    }


    /**
     * Runs MethodBased children for each signature chosen by a filter, which is found through the
     * name of a public static field.
     */
    static class FilterMethodBlock extends ClassBased
    {
        ///////////////////////////////////////
        //
        //   Fields
        //
        ///////////////////////////////////////
        String itsPublicStaticField;
        /**
         * Resolved on the first call to instrumentMethod and then kept for later classes.
         */
        IMethodFilter itsMethodFilter;
        /**
         * The children must be MethodBased, so that their instrumentMethod taking a signature can
         * be called.
         */
        MethodBased[] itsChildren;
        /**
         * A read-only view of the arguments, or an empty map when none were given; the filter
         * receives it through the callback.
         */
        Map itsArguments;

        ///////////////////////////////////////
        //
        //   Constructors
        //
        ///////////////////////////////////////
        protected FilterMethodBlock( String publicStaticField, List children, Map arguments )
        {
            super( null );

            // Only the built-in filter's exact name avoids the warning, and the block still goes
            // ahead with any other name.
            if ( !( publicStaticField.equals( "com.ixderio.plugmaker.Instrument.ALL_METHODS_OF_INTERFACE" ) ) )
            {
                WARNING.log( "The use of custom filters like ",
                             publicStaticField,
                             " is experimental at this point and might no longer be supported in",
                             " the future. Use at your own risk." );
            }

            itsPublicStaticField = publicStaticField; // [[ClassName].<public static variable>]
            itsArguments = ( arguments == null ) ? Collections.EMPTY_MAP : Collections.unmodifiableMap( arguments );
            // toArray into a MethodBased array throws ArrayStoreException if the list holds other
            // kinds of rule.
            itsChildren = new MethodBased[children.size( ) ];
            children.toArray( itsChildren );
        }

        /**
         * The filter decides which signatures to hand back; this method loads it and sets up the
         * callback.
         */
        protected void instrumentMethod( final IContext ctx ) throws CannotCompileException, NotFoundException
        {
            if ( itsMethodFilter == null )
            {
                // need to obtain the IMethodFilter object, in the form of a "public static" field
                int lastDot = itsPublicStaticField.lastIndexOf( '.' );
                // The name is split at its last dot, so 'a.b.C.F' gives class 'a.b.C' and field
                // 'F'. A name without a dot makes substring(0, -1) throw
                // StringIndexOutOfBoundsException.
                String className = itsPublicStaticField.substring( 0, lastDot );
                String fieldName = itsPublicStaticField.substring( lastDot + 1 );

                Class cls;

                try
                {
                    // The class is loaded and initialised through the context's class loader, so
                    // that loader must see it. If it is absent, a NotFoundException carries the
                    // class name.
                    cls = Class.forName( className,
                                         true,
                                         ctx.getClassLoader( ) );
                }

                catch ( ClassNotFoundException e )
                {
                    throw new NotFoundException( className );
                }

                java.lang.reflect.Field field;

                try
                {
                    // getField finds public fields only, inherited ones included. A missing field
                    // becomes a NotFoundException with the field name.
                    field = cls.getField( fieldName );
                }

                catch ( NoSuchFieldException e )
                {
                    throw new NotFoundException( fieldName );
                }

                IMethodFilter filter;

                try
                {
                    // get(null) reads a static field, and the value is cast to IMethodFilter, so
                    // any other type throws ClassCastException. Access failures become
                    // CannotCompileException.
                    filter = ( IMethodFilter ) field.get( null );
                }

                catch ( IllegalAccessException e )
                {
                    throw new CannotCompileException( e );
                }

                // Cached in the rule, so later classes reuse the same filter object.
                itsMethodFilter = filter;
            }

            // This object is the callback passed to the filter; the filter calls
            // instrument( sig ) for each method it selects.
            IMethodFilter.IInstrumentMethodContext methodCtx = new IMethodFilter.IInstrumentMethodContext( )
            {
                // Exposes the block's template name, so a filter can default to the instanceof
                // type.
                public String getInstanceOf( )
                {
                    return getTemplateName( );
                }

                // Runs each child for the given signature. This bypasses each child's own
                // signature and the interface check in ClassBased.instrument. A child's failure is
                // reported and does not stop the other children.
                public void instrument( MethodSig sig ) throws CannotCompileException, NotFoundException
                {
                    if ( itsChildren == null )
                    {
                        return;
                    }

                    int childCount = itsChildren.length;

                    for ( int i = 0; i < childCount; i++ )
                    {
                        MethodBased child = itsChildren[ i ];

                        try
                        {
                            child.instrumentMethod( ctx,
                                                    sig );
                        }

                        catch ( Throwable t )
                        {
                            ctx.reportError( child,
                                             t );
                        }
                    }
                }

                public Map getArguments( )
                {
                    return itsArguments;
                }
            };

            // Hands control to the filter, which is expected to call methodCtx.instrument once per
            // chosen signature.
            itsMethodFilter.instrument( ctx,
                                        methodCtx );
        }

        /**
         * Describes each child followed by a newline; the filter itself is not described.
         */
        public void getDescription( StringBuffer sb )
        {
            final int childCount = itsChildren.length;

            for ( int i = 0; i < childCount; i++ )
            {
                itsChildren[ i ].getDescription( sb );
                sb.append( '\n' );
            }
        }

        /**
         * Pushes the name to every child, and a child that already has one throws.
         */
        public void setTemplateName( String templateName )
        {
            super.setTemplateName( templateName );

            int childCount = itsChildren.length;

            for ( int i = 0; i < childCount; i++ )
            {
                itsChildren[ i ].setTemplateName( templateName );
            }
        }
    }


    /**
     * True only when every bit of mask is set. For example, modifiers 0x401 (public abstract) with
     * Modifier.ABSTRACT 0x400 gives 0x401 & 0x400 = 0x400, which is true.
     */
    private static boolean testBit( int value, int mask )
    {
        return ( ( value & mask ) == mask );
    }

    ///////////////////////////////////////////////////////////////////
    // Predefined 'custom filters'
    ///////////////////////////////////////////////////////////////////
    private static class InstrumentAllMethodsOfInterface implements IMethodFilter
    {
        /**
         * The 'interface' argument picks the targets. When absent, the block's instanceof name is
         * used, and outside such a block this throws CannotCompileException. A Collection means
         * each element taken as a String, and any other value is cast to String. Signatures are
         * gathered into a HashSet and then passed one by one to methodCtx.instrument, in the set's
         * iteration order.
         */
        public void instrument( IContext ctx, IInstrumentMethodContext methodCtx )
            throws CannotCompileException,
                   NotFoundException
        {
            String intfName;
            Object arguments = methodCtx.getArguments( ).get( "interface" );

            Collection intfMethods = new HashSet( );

            if ( arguments == null )
            {
                // Use template name of nameless ('instanceof') block
                String instanceOf = methodCtx.getInstanceOf( );

                if ( instanceOf != null )
                {
                    gatherEjbMethodsFromClass( intfMethods,
                                               ctx,
                                               instanceOf,
                                               ctx.getClassInfo( ) );
                }
                else
                {
                    throw new CannotCompileException( "This filter cannot be used outside the context of an 'instanceof' rule." );
                }
            }
            else if ( arguments instanceof Collection )
            {
                Collection c = ( Collection ) arguments;

                for ( Iterator i = c.iterator( ); i.hasNext( ); )
                {
                    intfName = ( String ) i.next( );

                    gatherEjbMethodsFromClass( intfMethods,
                                               ctx,
                                               intfName,
                                               ctx.getClassInfo( ) );
                }
            }
            else
            {
                intfName = ( String ) arguments;

                gatherEjbMethodsFromClass( intfMethods,
                                           ctx,
                                           intfName,
                                           ctx.getClassInfo( ) );
            }

            for ( Iterator i = intfMethods.iterator( ); i.hasNext( ); )
            {
                MethodSig sig = ( MethodSig ) i.next( );

                methodCtx.instrument( sig );
            }
        }

        /**
         * Goes to the top of the superclass chain first, then gathers each class's interfaces on
         * the way back down, so ancestors are scanned before their subclasses.
         */
        private void gatherEjbMethodsFromClass( Collection intfMethods,
                                                IContext ctx,
                                                String intfName,
                                                ClassInfo ci )
            throws NotFoundException
        {
            // Superclasses first
            String superName = ci.getSuperClassName( );

            if ( superName != null )
            {
                gatherEjbMethodsFromClass( intfMethods,
                                           ctx,
                                           intfName,
                                           ctx.getClassInfo( superName ) );
            }

            // Then climb down the interface hierarchy of this class
            gatherEjbMethodsFromInterfaces( intfMethods,
                                            ctx,
                                            intfName,
                                            ci.getInterfaces( ) );
        }

        private boolean gatherEjbMethodsFromInterfaces( Collection intfMethods,
                                                        IContext ctx,
                                                        String targetIntfName,
                                                        String[] interfaceNames )
            throws NotFoundException

        {
            // A null array and an empty array both mean no interfaces here, so the branch reports
            // false.
            if ( interfaceNames == null )
            {
                return false;
            }

            int nameCount = interfaceNames.length;

            if ( nameCount == 0 )
            {
                return false;
            }

            // The result is true if any listed interface leads to the target. Every branch is
            // still visited, so each one that leads there contributes its methods.
            boolean result = false;

            for ( int i = 0; i < nameCount; i++ )
            {
                result |= gatherEjbMethodsFromInterface( intfMethods,
                                                         ctx,
                                                         targetIntfName,
                                                         interfaceNames[ i ] );
            }

            return result;
        }

        /**
         * Returns true when ifName is the target or reaches it through its super-interfaces. Only
         * interfaces on such a path add their declared methods, and the target itself returns at
         * once without adding any. For example, if the class implements B and B extends the target
         * A, visiting B reaches A, returns true, and B's declared methods are collected.
         */
        private boolean gatherEjbMethodsFromInterface( Collection intfMethods,
                                                       IContext ctx,
                                                       String targetIntfName,
                                                       String ifName )
            throws NotFoundException
        {
            if ( ifName == null )
            {
                return false;
            }

            // java.lang.Object ends a branch as one that does not reach the target.
            if ( "java.lang.Object".equals( ifName ) )
            {
                return false;
            }

            if ( targetIntfName.equals( ifName ) )
            {
                return true;
            }

            // Keep crawling down the interface hierarchy until we hit the target interface
            String[] superifs = ctx.getClassInfo( ifName ).getInterfaces( );

            // Recurses first; ifName's methods are added only after some super-interface is shown
            // to lead to the target.
            if ( !gatherEjbMethodsFromInterfaces( intfMethods,
                                                 ctx,
                                                 targetIntfName,
                                                 superifs ) )
            {
                return false;
            }

            // Add ifName's declared methods to the result collection.
            // Ignore all inherited interface methods (that
            // should get picked up on each sub-interface visit).
            CtClass ifClass = ctx.getCtClass( ifName );

            // Collect its local methods
            CtMethod[] ifMethods = ifClass.getDeclaredMethods( );

            // A null method array still counts as reaching the target; it just adds nothing.
            if ( ifMethods == null )
            {
                return true;
            }

            for ( int i = 0, c = ifMethods.length; i < c; i++ )
            {
                intfMethods.add( MethodSig.fromCtBehavior( ifMethods[ i ] ) );
            }

            return true;
        }
    } // InstrumentAllMethodsOfInterface


    /**
     * Adds a URL for each entry directly inside the directory at path, files and subdirectories
     * alike, with no filter on names. A missing path or a non-directory logs an error and ends the
     * JVM with status 1. A listing that returns null adds nothing.
     */
    private static void addJars( ArrayList urls, String path )
        throws MalformedURLException
    {
        File f = new File( path );

        if ( !f.exists( ) )
        {
            ERROR.log( path + " does not exist." );
            System.exit( 1 );
        }

        if ( !f.isDirectory( ) )
        {
            ERROR.log( path + " is not a directory." );
            System.exit( 1 );
        }

        File[] files = f.listFiles( );

        if ( files == null )
        {
            return;
        }

        for ( int i = 0; i < files.length; i++ )
        {
            File file = files[ i ];

            URL url = file.toURL( );

            urls.add( url );
        }
    }


    /**
     * Hands the collected URLs and class names to PlugMaker.Compiler and runs it; its exceptions
     * pass up to the caller.
     */
    private static void execute( ArrayList urls, ArrayList classNames )
        throws Exception
    {
        PlugMaker.Compiler c = new PlugMaker.Compiler( urls,
                                                       classNames );

        c.execute( );
    }

    /**
     * Logs java.home, then tries to load two class names in turn. It returns the Deploy constant
     * for the first one present, or Deploy.JVM_TYPE_JAVA14 when neither loads.
     */
    static int detect( )
    {
        String path = System.getProperty( "java.home" );

        INFO.log( "Attempting to instrument the class loader of the JVM located here:",
                  NEW_LINE,
                  "    ",
                  path );

        try
        {
            Class.forName( "java.lang.instrument.ClassFileTransformer" );

            INFO.log( "Detected JDK 1.5 with enhanced instrumentation APIs." );

            return Deploy.JVM_TYPE_SUN;
        }

        catch ( ClassNotFoundException e )
        {
            try
            {
                Class.forName( "com.bea.jvm.ClassPreProcessor" );

                INFO.log( "Detected JRockIt enhanced instrumentation APIs." );

                return Deploy.JVM_TYPE_BEA;
            }

            catch ( ClassNotFoundException ex )
            {
                return Deploy.JVM_TYPE_JAVA14;
            }
        }
    }


    /**
     * Parses the options from left to right and returns usage()'s status on any error. Otherwise
     * it sets the properties read by PlugMaker, runs the compiler and returns 0.
     */
    public static int execute( String[] args )
        throws Exception
    {
        Properties p = System.getProperties( );

        //
        // Neutralize defaults
        //
        p.remove( "com.ixderio.log.file" );

        // Console logging replaces the file log for this run, and is set before any option is
        // read.
        System.setProperty( "com.ixderio.log.console",
                            "true" );

        //
        // Process command lines
        //
        ArrayList processClasses = new ArrayList( );
        ArrayList urls = new ArrayList( );
        StringBuffer aops = new StringBuffer( );

        for ( int i = 0, c = args.length; i < c; i++ )
        {
            String arg = args[ i ];

            // Each option that takes a value moves i past that value. A missing value logs an
            // error and returns usage()'s status.
            if ( "-aop".equals( arg ) )
            {
                if ( ++i >= c )
                {
                    ERROR.log( "-aop requires to be passed an AOP resource found in the classpath" );

                    return usage( );
                }

                // Repeated -aop values are joined with commas, so '-aop a.aop -aop b.aop' gives
                // 'a.aop,b.aop'.
                if ( aops.length( ) > 0 )
                {
                    aops.append( ',' );
                }

                aops.append( args[ i ] );
            }
            else if ( "-out".equals( arg ) )
            {
                if ( ++i >= c )
                {
                    ERROR.log( "-out requires to be passed a directory name where the instrumented classes will be dropped" );

                    return usage( );
                }

                System.setProperty( "com.ixderio.instrumentation.output", args[ i ] );
            }
            else if ( "-jars".equals( arg ) )
            {
                if ( ++i >= c )
                {
                    ERROR.log( "-jars requires to be passed a directory name or a JAR name" );

                    return usage( );
                }

                // -jars adds every entry of a directory and ends the JVM on a bad path. -cp,
                // below, adds one existing file or directory and returns usage()'s status
                // otherwise.
                addJars( urls,
                         args[ i ] );
            }
            else if ( "-cp".equals( arg ) )
            {
                if ( ++i >= c )
                {
                    ERROR.log( "-cp requires to be passed a directory name or a JAR name" );

                    return usage( );
                }

                String path = args[ i ];
                File f = new File( path );

                if ( !f.exists( ) )
                {
                    ERROR.log( path, " does not exist." );

                    return usage( );
                }

                URL url = f.toURL( );

                urls.add( url );
            }
            else if ( "-process".equals( arg ) )
            {
                if ( ++i >= c )
                {
                    ERROR.log( arg, " must be specified a class name." );

                    return usage( );
                }

                processClasses.add( args[ i ] );
            }
            else if ( "-v".equals( arg ) )
            {
                // -v only sets these two system properties to 'true'.
                System.setProperty( "com.ixderio.lg.interceptor.debug", "true" );
                System.setProperty( "com.ixderio.plugmaker.parser.debug", "true" );
            }
            else if ( "-detect".equals( arg ) )
            {
                // A nonzero detect() result ends parsing and is returned as it is. A zero result
                // lets parsing continue, so the remaining options still apply.
                int compatibility = detect( );

                // Get out as soon as we have a decisive answer
                if ( compatibility != 0 )
                {
                    return compatibility;
                }
            }
            else
            {
                ERROR.log( "Invalid argument ", arg );

                return usage( );
            }
        }

        // At least one -aop is required, even after -detect has returned 0.
        if ( aops.length( ) == 0 )
        {
            ERROR.log( "You must specify at least one AOP file." );

            return usage( );
        }

        //
        // Redirect properties for PlugMaker initialization
        //
        System.setProperty( "com.ixderio.aops", aops.toString( ) );

        // Enable reuse of instrumented class files
        System.setProperty( "com.ixderio.instrumentation.output.reuse",
                            "true" );

        // Runs only after every property above is set. Its exceptions propagate to main, which
        // exits with status 1.
        execute( urls,
                 processClasses );

        return 0;
    }


    /**
     * Entry point. A nonzero status from execute becomes the exit code, success logs a message and
     * exits 0, and any Throwable prints its stack trace and exits 1.
     */
    public static void main( String[] args )
    {
        //
        // Neutralize defaults
        //
        Properties p = System.getProperties( );

        // Makes the same property reset as execute, done here before execute is called.
        p.remove( "com.ixderio.log.file" );

        System.setProperty( "com.ixderio.log.console",
                            "true" );

        try
        {
            int result = execute( args );

            if ( result != 0 )
            {
                System.exit( result );
            }

            INFO.log( "Offline instrumentation succeeded." );

            System.exit( 0 );
        }

        catch ( Throwable t )
        {
            t.printStackTrace( );
            System.exit( 1 );
        }
    }


    /**
     * Logs the option summary and returns 404. execute passes this value up, and main uses it as
     * the process exit status.
     */
    private static int usage( )
    {
        ERROR.log( Instrument.class.getName( )
                   + " -detect [-aop test.aop]* [-out dir] [-jars dir] [-cp dir_or_jar] -v" );

        return 404;
    }
}
