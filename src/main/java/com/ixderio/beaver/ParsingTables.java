package com.ixderio.beaver;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * The parsing tables of a generated parser, read from their encoded form. Counts and offsets are
 * shorts: n, actions[n], lookaheads[n], s, action offsets[s], goto offsets[s], default actions[s],
 * r, rule infos[r] (ints), error symbol id.
 */
public final class ParsingTables
{
	/** An offset that marks a state without entries. */
	static final int UNUSED_OFFSET = Short.MAX_VALUE;

	private final short[] actions;
	final short[] lookaheads;
	final int[] actn_offsets;
	private final int[] goto_offsets;
	private final short[] default_actions;
	/** lhs symbol id in the high 16 bits, rhs length in the low 16 bits. */
	final int[] rule_infos;
	final short error_symbol_id;
	/** True when a state has a default action, which rules out the token-level recoveries. */
	final boolean compressed;
	/** Terminals are numbered below the smallest lhs symbol id. */
	final int n_term;

	public ParsingTables(String spec)
	{
		try
		{
			// The decoded bytes are zlib data, read as big-endian shorts and ints.
			DataInputStream data = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(decode(spec))));
			try
			{
				int len = data.readShort();
				actions = readShorts(data, len);
				lookaheads = readShorts(data, len);

				len = data.readShort();
				// Offsets may be negative: the entry for lookahead t sits at offset + t.
				actn_offsets = readOffsets(data, len);
				goto_offsets = readOffsets(data, len);
				default_actions = readShorts(data, len);
				boolean hasDefaults = false;
				for (int i = 0; i < len; i++)
				{
					hasDefaults |= default_actions[i] != 0;
				}
				compressed = hasDefaults;

				len = data.readShort();
				rule_infos = new int[len];
				int min_nt_id = Integer.MAX_VALUE;
				for (int i = 0; i < len; i++)
				{
					rule_infos[i] = data.readInt();
					// The lhs id is the high 16 bits; the smallest one is the terminal count, e.g.
					// lhs ids 40 and 42 give n_term 40. With no rules n_term stays
					// Integer.MAX_VALUE.
					min_nt_id = Math.min(min_nt_id, rule_infos[i] >>> 16);
				}
				n_term = min_nt_id;
				error_symbol_id = data.readShort();
			}
			finally
			{
				data.close();
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException("cannot initialize parser tables: " + e.getMessage());
		}
	}

	private static short[] readShorts(DataInputStream data, int len) throws IOException
	{
		short[] result = new short[len];
		for (int i = 0; i < len; i++)
		{
			result[i] = data.readShort();
		}
		return result;
	}

	private static int[] readOffsets(DataInputStream data, int len) throws IOException
	{
		int[] result = new int[len];
		for (int i = 0; i < len; i++)
		{
			result[i] = data.readShort();
		}
		return result;
	}

	/**
	 * Returns the first terminal that has an action in the given state, or -1.
	 */
	final short findFirstTerminal(int state)
	{
		int offset = actn_offsets[state];
		// A negative offset would index before the array for small terms, so the scan starts at
		// -offset; offset -3 starts at term 3, index 0.
		for (short term_id = offset < 0 ? (short) -offset : 0; term_id < n_term; term_id++)
		{
			int index = offset + term_id;
			if (index >= lookaheads.length)
				break;
			// A slot belongs to this state only when its lookahead equals the term.
			if (lookaheads[index] == term_id)
				return term_id;
		}
		return -1;
	}

	/**
	 * The action of a state on a terminal: a shift (positive), a reduce (negative), or 0 for an
	 * error.
	 */
	final short findParserAction(int state, short lookahead)
	{
		return find(actn_offsets[state], state, lookahead);
	}

	/**
	 * The state to go to after a nonterminal has been reduced, or the accept action.
	 */
	final short findNextState(int state, short lookahead)
	{
		return find(goto_offsets[state], state, lookahead);
	}

	private short find(int index, int state, short lookahead)
	{
		// With no entries, the state's default action answers.
		if (index != UNUSED_OFFSET)
		{
			index += lookahead;
			// Both the bounds and the stored lookahead must match, or the slot belongs to another
			// state and the default is used.
			if (0 <= index && index < actions.length && lookaheads[index] == lookahead)
			{
				return actions[index];
			}
		}
		return default_actions[state];
	}

	/**
	 * The alphabet is 0-9 A-Z a-z # $, four characters for three bytes, '=' padding.
	 */
	static byte[] decode(String spec)
	{
		char[] chars = spec.toCharArray();
		if (chars.length % 4 != 0)
			throw new IllegalArgumentException("corrupted encoding");
		int len = chars.length / 4 * 3;
		// Padding shortens the last group: 8 characters ending in "==" give 6 - 2 = 4 bytes.
		int padding = chars[chars.length - 1] != '=' ? 0 : chars[chars.length - 2] == '=' ? 2 : 1;
		byte[] bytes = new byte[len - padding];
		for (int ci = 0, bi = 0; ci < chars.length; )
		{
			int acc = decode(chars[ci++]) << 18 | decode(chars[ci++]) << 12 | decode(chars[ci++]) << 6 | decode(chars[ci++]);
			// Four 6-bit values make 24 bits, taken out as three bytes from the high end; the
			// length bound drops the padded bytes.
			for (int shift = 16; shift >= 0 && bi < bytes.length; shift -= 8)
			{
				bytes[bi++] = (byte) (acc >> shift);
			}
		}
		return bytes;
	}

	private static int decode(char c)
	{
		if ('0' <= c && c <= '9')
			return c - '0';
		if ('A' <= c && c <= 'Z')
			return c - 'A' + 10;
		if ('a' <= c && c <= 'z')
			return c - 'a' + 36;
		if (c == '#')
			return 62;
		if (c == '$')
			return 63;
		// '=' counts as zero so padded groups decode; the length in bytes discards those bits.
		if (c == '=')
			return 0;
		throw new IllegalStateException("illegal encoding character '" + c + "'");
	}
}
