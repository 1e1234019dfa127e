/*
 * Parses rule files through Parser, either in this JVM or fed on System.in to a JVM of its own.
 * Tests check the rules and templates kept under a class or template name, the scanner and syntax
 * errors that are counted, and the alias failures that are thrown instead.
 */
package com.ixderio.plugmaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Rule files through Parser, PlugMakerScanner and the parse tables; sample-v1.aal and
 * sample-v2.aal are the sample files of the rule-language notes.
 */
public class ParserTest {

    /**
     * Scanner and syntax errors are counted on the parser, not thrown, so callers read
     * getErrorCount afterwards.
     */
    private static Parser parse(InputStream in) throws Exception {
        Parser parser = Parser.create();
        parser.parse(in);
        return parser;
    }

    private static Parser parse(String text) throws Exception {
        return parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
    }

    /**
     * Asserts that exactly one RulesBlock is kept under the key and returns it.
     */
    private static Instrument.RulesBlock block(Map map, String key) {
        List list = (List) map.get(key);
        assertEquals(1, list.size());
        return (Instrument.RulesBlock) list.get(0);
    }

    @Test
    public void checkingARuleFile() throws Exception {
        String sample = new String(Files.readAllBytes(Paths.get("src/test/resources/sample-v2.aal")), "UTF-8");
        Jvm ok = Jvm.run(sample, Parser.class.getName(), "-tokens");
        assertEquals(ok.toString(), 0, ok.itsExitCode);
        assertTrue(ok.itsOutput, ok.itsOutput.contains("2,1: ALIAS alias\n"));
        assertTrue(ok.itsOutput, ok.itsOutput.contains("Detected AOP v2\nParse succeeded."));

        Jvm bad = Jvm.run("class demo.A {\n  before x() { } #\n}\n", Parser.class.getName());
        assertEquals(bad.toString(), 2, bad.itsExitCode);
        assertTrue(bad.itsOutput, bad.itsOutput.contains("Scanner Error:2,18: unexpected character '#'"));
        assertTrue(bad.itsOutput, bad.itsOutput.contains("1 error, 0 warnings"));
    }

    @Test
    public void classBlockSampleGivesItsRulesAndTemplates() throws Exception {
        Parser parser = parse(getClass().getResourceAsStream("/sample-v2.aal"));
        assertEquals(0, parser.getErrorCount() + parser.getWarningCount());

        Instrument.RulesBlock greeter = block(parser.getRules(), "demo.Greeter");
        // In the block form a class's rules are the block's children, 13 for demo.Greeter.
        assertEquals(13, greeter.itsChildren.length);
        assertTrue(greeter.itsChildren[0] instanceof Instrument.Implement);
        assertTrue(greeter.itsChildren[2] instanceof Instrument.Before);
        assertTrue(greeter.itsChildren[12] instanceof Instrument.IfBlock);
        Instrument.RulesBlock other = block(parser.getRules(), "demo.Other");
        assertTrue(other.itsChildren[0] instanceof Instrument.IfBlock);

        // Templates are kept under their name, here the interface name.
        Instrument.RulesBlock runnable = block(parser.getTemplates(), "java.lang.Runnable");
        assertEquals("java.lang.Runnable", runnable.getTemplateName());
        assertEquals(3, runnable.itsChildren.length);
        assertTrue(runnable.itsChildren[1] instanceof Instrument.FilterMethodBlock);
        assertEquals("demo.Service", ((Instrument.FilterMethodBlock) runnable.itsChildren[1]).itsArguments.get("interface"));
    }

    @Test
    public void statementSampleGivesItsRulesAndTemplates() throws Exception {
        Parser parser = parse(getClass().getResourceAsStream("/sample-v1.aal"));
        assertEquals(0, parser.getErrorCount() + parser.getWarningCount());

        List rules = (List) parser.getRules().get("demo.Greeter");
        // In the statement form a class's rules come as a flat list, 11 for demo.Greeter.
        assertEquals(11, rules.size());
        assertTrue(rules.get(5) instanceof Instrument.Implement);
        assertEquals("java.lang.Runnable", ((Instrument.Implement) rules.get(5)).itsInterfaceName);
        assertTrue(rules.get(10) instanceof Instrument.If);

        List template = (List) parser.getTemplates().get("T");
        assertEquals(1, template.size());
        Instrument run = (Instrument) template.get(0);
        assertEquals("T", run.getTemplateName());
        assertEquals("java.lang.Runnable", run.getClassName());
    }

    @Test
    public void errorsAreReported() throws Exception {
        // A stray '#' after a complete rule and a missing ')' each give exactly one counted error.
        assertEquals(1, parse("class demo.A { before x() { } } #").getErrorCount());
        assertEquals(1, parse("class demo.A { before x( { } }").getErrorCount());
        try {
            // A bare name such as Foo is taken as an alias, and an undefined alias is thrown
            // rather than counted.
            parse("class Foo { before x() { } }");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("Unresolved alias: Foo"));
        }
        try {
            // Defining one alias twice is thrown, even with different targets.
            parse("alias A for class a.B\nalias A for class a.C\n");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Alias \"A\" cannot be defined more than once.", e.getMessage());
        }
    }

    @Test
    public void codeBlockComesBackWhole() throws Exception {
        // Depth through this block: the outer '{' gives 1, "}{", '}' and both comments are
        // skipped, the if block goes to 2 and back, and the last '}' closes at 0.
        String code = "{ String s = \"}{\"; char c = '}'; /* } */ // }\n if (s != null) { s = null; } }";
        // action is a code keyword, so the '{' after it is one CODE token, and x then stands for
        // that code in "before y() x".
        Parser parser = parse("alias x for action " + code + "\nclass demo.A { before y() x }");
        assertEquals(0, parser.getErrorCount());
        assertEquals(code, parser.resolveCodeAlias("x"));
    }
}
