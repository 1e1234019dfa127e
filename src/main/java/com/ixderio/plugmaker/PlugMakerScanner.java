/*
 * Reads the whole input as UTF-8 text up front, then returns one token per nextToken call by
 * skipping blanks and comments and choosing a branch on the next character. Every scanning method
 * shares the position state: the index, the current line and column, and the last consumed line
 * and column. Only advance moves that state, so each token's start and end come from it. The
 * code-mode flag is set and cleared by scanWord and punctuation, and scan reads it on '{'. The
 * static tables map keyword text and token ids to the parser's Terminals constants by reflection.
 */
package com.ixderio.plugmaker;

import com.ixderio.beaver.Scanner;
import com.ixderio.beaver.Symbol;
import com.ixderio.plugmaker.PlugMakerParser.Terminals;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns a rule file into the tokens of {@link PlugMakerParser}. After a keyword that takes code
 * (before, after, onthrow, finally, finalize, wrap, method, do, with, action), a '{' opens one
 * CODE token that runs to its matching '}'; the keywords that start another construct, ';', '{'
 * and '}' end that mode.
 */
public class PlugMakerScanner
extends Scanner
{
	/**
	 * The whole input is held in memory, so later scans work on one string and can look ahead
	 * freely.
	 */
	public PlugMakerScanner(InputStream is)
		throws IOException
	{
		Reader reader = new InputStreamReader(is, "UTF-8");
		StringBuffer buf = new StringBuffer();
		char[] chunk = new char[4096];
		for (int n = reader.read(chunk); n >= 0; n = reader.read(chunk))
		{
			buf.append(chunk, 0, n);
		}
		itsText = buf.toString();
	}
	
	public void setDebugMode(boolean b)
	{
		itIsDebugMode = b;
	}
	
	public Symbol nextToken()
		throws IOException, Scanner.Exception
	{
		// Debug output gives line,column, the terminal's field name and the token's value, e.g.
		// "2,1: ALIAS alias" for the keyword alias at the start of line two.
		Symbol token = scan();
		if (itIsDebugMode)
		{
			System.out.println(Symbol.getLine(token.getStart()) + "," + Symbol.getColumn(token.getStart())
				+ ": " + TERMINAL_NAMES.get(Short.valueOf(token.getId())) + " " + token.value);
		}
		return token;
	}
	
	private Symbol scan()
		throws Scanner.Exception
	{
		skipBlanksAndComments();
		// The start is taken after skipping, so a token's position is that of its first character
		// and not of the blanks before it.
		int startLine = itsLine;
		int startColumn = itsColumn;
		if (itsPos >= itsText.length())
		{
			// At end of input each further call returns another EOF with a null value, since
			// itsPos no longer moves.
			return symbol(Terminals.EOF, startLine, startColumn, null);
		}
		
		char c = itsText.charAt(itsPos);
		if (isWordStart(c))
		{
			return scanWord(startLine, startColumn);
		}
		switch (c)
		{
			case '"':
				return scanString(startLine, startColumn);
			case '{':
				// Only the flag left by earlier tokens decides this: after "before x()" the flag
				// set by before is still on, so "{ }" becomes one CODE token.
				if (itIsCodeExpected)
				{
					return scanCode(startLine, startColumn);
				}
				return punctuation(Terminals.OPEN_BRACE, 1, startLine, startColumn);
			case '}':
				return punctuation(Terminals.CLOSING_BRACE, 1, startLine, startColumn);
			case '(':
				return punctuation(Terminals.LPAREN, 1, startLine, startColumn);
			case ')':
				return punctuation(Terminals.RPAREN, 1, startLine, startColumn);
			case ';':
				return punctuation(Terminals.SEMICOLON, 1, startLine, startColumn);
			case ',':
				return punctuation(Terminals.COMMA, 1, startLine, startColumn);
			case '=':
				return punctuation(Terminals.EQUALS_SIGN, 1, startLine, startColumn);
			case '!':
				return punctuation(Terminals.NOT_CONDITION, 1, startLine, startColumn);
			case '|':
			case '&':
				// Only a doubled '|' or '&' is a token; a single one breaks out to the error
				// below.
				if (itsPos + 1 < itsText.length() && itsText.charAt(itsPos + 1) == c)
				{
					return punctuation(c == '|' ? Terminals.OR_CONDITION : Terminals.AND_CONDITION, 2, startLine, startColumn);
				}
				break;
		}
		// The bad character is consumed before throwing, so further nextToken calls move past it;
		// columns count from 1, so the '#' in "  before x() { } #" is at 18.
		advance(1);
		throw new Scanner.Exception(startLine, startColumn, "unexpected character '" + c + "'");
	}
	
	private Symbol punctuation(short id, int length, int line, int column)
	{
		String text = itsText.substring(itsPos, itsPos + length);
		advance(length);
		// A code keyword followed by ';' leaves code mode, so a later '{' is an ordinary
		// OPEN_BRACE.
		if (id == Terminals.SEMICOLON || id == Terminals.OPEN_BRACE || id == Terminals.CLOSING_BRACE)
		{
			itIsCodeExpected = false;
		}
		return symbol(id, line, column, text);
	}
	
	/**
	 * A keyword, a JAVA_IDENTIFIER, or a JAVA_CLASS_NAME when '.word' parts or '[]' pairs follow.
	 */
	private Symbol scanWord(int line, int column)
	{
		int start = itsPos;
		int end = wordEnd(start);
		boolean isClassName = false;
		// Each pass takes one ".word" part or one "[]" pair: "java.lang.String[]" takes two dot
		// parts and one pair and gives one JAVA_CLASS_NAME, while a bare "demo" stays an
		// identifier.
		for (;;)
		{
			// A dot counts only when a word start follows it, so in "a." the dot is left to scan,
			// which rejects it.
			if (end + 1 < itsText.length() && itsText.charAt(end) == '.'
				&& isWordStart(itsText.charAt(end + 1)))
			{
				end = wordEnd(end + 1);
			}
			else if (itsText.startsWith("[]", end))
			{
				end += 2;
			}
			else
			{
				break;
			}
			isClassName = true;
		}
		String text = itsText.substring(start, end);
		advance(end - start);
		
		// The class-name form is decided before keyword lookup, so a dotted or bracketed word is
		// never a keyword.
		if (isClassName)
		{
			return symbol(Terminals.JAVA_CLASS_NAME, line, column, text);
		}
		// Keyword spellings with no matching Terminals field have no entry here and come back as
		// JAVA_IDENTIFIER.
		Short keyword = (Short) KEYWORDS.get(text);
		if (keyword == null)
		{
			return symbol(Terminals.JAVA_IDENTIFIER, line, column, text);
		}
		short id = keyword.shortValue();
		// Padding with spaces makes only whole words match: " in " is not found inside "
		// instanceof ". Keywords on neither list, such as when or as, leave the mode unchanged.
		if (CODE_KEYWORDS.indexOf(" " + text + " ") >= 0)
		{
			itIsCodeExpected = true;
		}
		else if (CONSTRUCT_KEYWORDS.indexOf(" " + text + " ") >= 0)
		{
			itIsCodeExpected = false;
		}
		return symbol(id, line, column, text);
	}
	
	private int wordEnd(int pos)
	{
		// The caller has already checked the character at pos; digits are accepted only from pos+1
		// on.
		int end = pos + 1;
		while (end < itsText.length() && (isWordStart(itsText.charAt(end)) || (itsText.charAt(end) >= '0' && itsText.charAt(end) <= '9')))
		{
			end++;
		}
		return end;
	}
	
	/**
	 * Words are [A-Za-z_$][A-Za-z0-9_$]*.
	 */
	private static boolean isWordStart(char c)
	{
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_' || c == '$';
	}
	
	private Symbol scanString(int line, int column)
		throws Scanner.Exception
	{
		StringBuffer value = new StringBuffer();
		int pos = itsPos + 1;
		while (pos < itsText.length())
		{
			char c = itsText.charAt(pos);
			if (c == '"')
			{
				advance(pos + 1 - itsPos);
				return symbol(Terminals.STRING, line, column, value.toString());
			}
			// Only \" and \\ are unescaped; any other backslash stays, so a backslash and n stay
			// two characters.
			if (c == '\\' && pos + 1 < itsText.length()
				&& (itsText.charAt(pos + 1) == '"' || itsText.charAt(pos + 1) == '\\'))
			{
				c = itsText.charAt(++pos);
			}
			value.append(c);
			pos++;
		}
		// An unterminated string consumes the rest of the input and reports the position of its
		// opening quote.
		advance(pos - itsPos);
		throw new Scanner.Exception(line, column, "unterminated string");
	}
	
	/**
	 * The value is the block with its braces. Braces inside Java strings, character literals and
	 * comments do not count.
	 */
	private Symbol scanCode(int line, int column)
		throws Scanner.Exception
	{
		// pos starts on the opening '{', so the first step makes depth 1 and the token ends at the
		// '}' that returns it to 0.
		int depth = 0;
		int pos = itsPos;
		while (pos < itsText.length())
		{
			char c = itsText.charAt(pos);
			if (c == '{')
			{
				depth++;
			}
			else if (c == '}' && --depth == 0)
			{
				String code = itsText.substring(itsPos, pos + 1);
				advance(code.length());
				itIsCodeExpected = false;
				return symbol(Terminals.CODE, line, column, code);
			}
			else if (c == '"' || c == '\'')
			{
				pos = skipQuoted(pos, c);
				continue;
			}
			else if (itsText.startsWith("//", pos))
			{
				pos = endOfLine(pos);
				continue;
			}
			else if (itsText.startsWith("/*", pos))
			{
				pos = endOfComment(pos);
				continue;
			}
			pos++;
		}
		advance(pos - itsPos);
		throw new Scanner.Exception(line, column, "unterminated code block");
	}
	
	/**
	 * A backslash skips the next character; a quote ends at its match or at a newline, so an
	 * unclosed quote covers at most its line, and the index past that character is returned.
	 */
	private int skipQuoted(int pos, char quote)
	{
		for (pos++; pos < itsText.length(); pos++)
		{
			char c = itsText.charAt(pos);
			if (c == '\\')
			{
				pos++;
			}
			else if (c == quote || c == '\n')
			{
				return pos + 1;
			}
		}
		return pos;
	}
	
	private int endOfLine(int pos)
	{
		int end = itsText.indexOf('\n', pos);
		return end < 0 ? itsText.length() : end + 1;
	}
	
	private int endOfComment(int pos)
	{
		int end = itsText.indexOf("*/", pos + 2);
		return end < 0 ? itsText.length() : end + 2;
	}
	
	private void skipBlanksAndComments()
	{
		while (itsPos < itsText.length())
		{
			if (Character.isWhitespace(itsText.charAt(itsPos)))
			{
				advance(1);
			}
			else if (itsText.startsWith("//", itsPos))
			{
				advance(endOfLine(itsPos) - itsPos);
			}
			else if (itsText.startsWith("/*", itsPos))
			{
				advance(endOfComment(itsPos) - itsPos);
			}
			else
			{
				return;
			}
		}
	}
	
	/**
	 * Moves forward, keeping the line and column of the next character.
	 */
	private void advance(int count)
	{
		for (int end = itsPos + count; itsPos < end; itsPos++)
		{
			if (itsText.charAt(itsPos) == '\n')
			{
				itsLine++;
				itsColumn = 1;
			}
			else
			{
				itsColumn++;
			}
		}
		// The last consumed position marks a token's end: after "alias" from column 1 the column
		// is 6 and the last column 5.
		itsLastLine = itsLine;
		itsLastColumn = itsColumn - 1;
	}
	
	private Symbol symbol(short id, int line, int column, Object value)
	{
		// EOF spans no characters, so its end equals its start.
		int end = id == Terminals.EOF
			? Symbol.makePosition(line, column)
			: Symbol.makePosition(itsLastLine, itsLastColumn);
		return new Symbol(id, Symbol.makePosition(line, column), end, value);
	}
	
	
	
	/**
	 * Leading and trailing spaces let the padded lookup find the first and last words too.
	 */
	private static final String CODE_KEYWORDS = " before after onthrow finally finalize wrap method do with action ";
	private static final String CONSTRUCT_KEYWORDS = " class instanceof if for set alias template field property implement map apply ";
	
	private static final Map KEYWORDS = new HashMap();
	private static final Map TERMINAL_NAMES = new HashMap();
	static {
		String[] keywords = {
			"for", "alias", "action", "class", "if", "instanceof", "field", "as", "property", "apply", "to",
			"classpath", "method", "set", "when", "before", "do", "after", "onthrow", "finally", "finalize",
			"with", "implement", "in", "map", "exists", "wrap", "implements", "template", "not", "void",
			"transient", "public", "protected", "private"
		};
		// Each public Terminals field gives an id; its name is kept for debug output, and a
		// keyword equal to it ignoring case, as alias and ALIAS, maps to that id.
		Field[] fields = Terminals.class.getFields();
		for (int i = 0; i < fields.length; i++)
		{
			try
			{
				Short id = Short.valueOf(fields[i].getShort(null));
				TERMINAL_NAMES.put(id, fields[i].getName());
				for (int k = 0; k < keywords.length; k++)
				{
					if (keywords[k].equalsIgnoreCase(fields[i].getName()))
					{
						KEYWORDS.put(keywords[k], id);
					}
				}
			}
			catch (IllegalAccessException e)
			{
				throw new IllegalStateException(e.toString());
			}
		}
	}
	
	private final String itsText;
	/**
	 * Index of the next unread character.
	 */
	private int itsPos;
	private int itsLine = 1;
	private int itsColumn = 1;
	/**
	 * Position of the last consumed character, used by symbol as a token's end.
	 */
	private int itsLastLine = 1;
	private int itsLastColumn = 0;
	/**
	 * Set by code keywords; cleared by construct keywords, ';', '{', '}' and a finished CODE
	 * token.
	 */
	private boolean itIsCodeExpected;
	private boolean itIsDebugMode;
}
