/*
 * Reads a class file's bytes, from a stream or an array, and parses only enough of them to report
 * the class name, superclass and interfaces. Parsing walks the constant pool once, recording for
 * each slot its byte offset, its tag and up to two operand values, then reads the access flags,
 * the this and super indices and the interface indices. Name lookups follow a Class entry to its
 * Utf8 entry and decode the text straight from the stored array at the recorded offset. Malformed
 * input raises ClassFormatError.
 */
package com.ixderio.plugmaker;

import com.ixderio.sdk.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

@SuppressWarnings("static-access")
class ClassFile {
    private static final Charset UTF8 = Charset.forName("UTF-8");

	String itsFilename;
	byte[] itsBytes;

	/**
	 * Parallel arrays indexed by pool slot; slot 0 and the slot after each long or double are
	 * never scanned, so their tag stays 0.
	 */
	int[] itsConstantOffsets;
	byte[] itsConstantTags;
	/**
	 * First operand: the name index for Class, the byte length for Utf8, the first index for refs.
	 */
	int[] itsConstantValue1;
	int[] itsConstantValue2;

	int itsAccessFlags;
    /**
     * Pool indices, not names; they are resolved through getPoolName.
     */
    int itsClassName;
    int itsSuperName;
    int[] itsInterfaceNames;

	public static final int ACC_PUBLIC = 0x0001;
	public static final int ACC_FINAL = 0x0010;
	public static final int ACC_SUPER = 0x0020;
	public static final int ACC_INTERFACE = 0x0200;
	public static final int ACC_ABSTRACT = 0x0400;

    public static final byte CONSTANT_Class = 7;
	public static final byte CONSTANT_FieldRef = 9;
	public static final byte CONSTANT_MethodRef = 10;
	public static final byte CONSTANT_InterfaceMethodRef = 11;
    public static final byte CONSTANT_String = 8;
    public static final byte CONSTANT_Integer = 3;
	public static final byte CONSTANT_Float = 4;
	public static final byte CONSTANT_Long = 5;
	public static final byte CONSTANT_Double = 6;
	public static final byte CONSTANT_NameAndType = 12;
    public static final byte CONSTANT_Utf8 = 1;
    public static final byte CONSTANT_MethodHandle = 15;
    public static final byte CONSTANT_MethodTypeInfo = 16;
    public static final byte CONSTANT_InvokeDynamicInfo = 18;

	public ClassFile(final String aFileName, final InputStream aStream)
			throws IOException {
		itsFilename = aFileName;
		
		itsBytes = readAllBytes(aFileName, aStream);
		parseFile();
	}

	public ClassFile(final String aFileName, final byte[] aBytes) {
		itsFilename = aFileName;
		itsBytes = aBytes;
		parseFile();
	}

	public String getFileName() {
		return itsFilename;
	}

	public String getClassName() {
		return getPoolName(itsClassName);
	}

	public String getSuperName() {
		return getPoolName(itsSuperName);
	}

	public String[] getInterfaces() {
		final String[] myRet = new String[itsInterfaceNames.length];
		final int l = myRet.length;
		for (int i = 0; i < l; i++) {
			myRet[i] = getPoolName(itsInterfaceNames[i]);
		}
		return myRet;
	}

	protected static byte[] readAllBytes(final String aFileName, final InputStream aStream)
			throws IOException {
		try {
			ByteArrayOutputStream bytes = null;
			byte[] ret = null;
			// available() serves only as a size hint: exactly that many bytes are read, then one
			// more byte is probed to see whether the stream really ended, and reading falls back
			// to chunked copying if it did not.
			final int l = aStream.available();
			int offset = 0;
			int r;
			// first copy with minimum obj creation
			if (l > 0) {
				ret = new byte[l];
				offset = 0;
				while (offset < l && (r = aStream.read(ret, offset, l - offset)) >= 0) {
					offset += r;
				}
				// A negative read before l bytes have arrived ends the loop with offset still
				// short.
				if (offset < l) {
					// not completely read !?
					throw new IOException(aFileName + ": Premature end of file reached");
				}
				// EOF cached ?
				final int e = aStream.read();
				if (e < 0) {
					return ret;
				}
				// no ... some more bytes
				bytes = new ByteArrayOutputStream();
				bytes.write(ret);
				// The probe byte was already consumed, so it must be kept ahead of the rest.
				bytes.write(e);
			} else {
				bytes = new ByteArrayOutputStream();
			}
			synchronized (bytes) {
				final byte[] batch = new byte[2048];
				// Copies in 2048-byte batches until read returns -1.
				for (offset = aStream.read(batch); offset >= 0; offset = aStream
						.read(batch)) {
					bytes.write(batch, 0, offset);
				}
				ret = bytes.toByteArray();
			}
			return ret;
		} finally {
			// The stream is closed on success and on failure, and errors from close are ignored.
			try {
				aStream.close();
			} catch (IOException e) {
			}
		}
	}

	private void parseFile() {
		final PosDataStream myDstream = new PosDataStream(itsBytes);
		int myCount;
		try {
			synchronized (myDstream.itsStream) {
				final int myMagic = myDstream.readInt();
				if (myMagic != 0xcafebabe) {
					throw new ClassFormatError(itsFilename
							+ ": Incorrect magic number");
				}
				// Skips the minor and major version.
				myDstream.readUnsignedShort();
				myDstream.readUnsignedShort();
				// Slots run from 1 to count-1, so a count of 5 gives slots 1 to 4.
				myCount = myDstream.readUnsignedShort();
				itsConstantOffsets = new int[myCount];
				itsConstantTags = new byte[myCount];
				itsConstantValue1 = new int[myCount];
				itsConstantValue2 = new int[myCount];
				// long and double constants take two pool slots
				for (int i = 1; i < myCount; i += scanConstant(myDstream, i), i++) {
				}
				itsAccessFlags = myDstream.readUnsignedShort();
				itsClassName = myDstream.readUnsignedShort();
				itsSuperName = myDstream.readUnsignedShort();
				itsInterfaceNames = new int[myDstream.readUnsignedShort()];
				for (int i = 0; i < itsInterfaceNames.length; i++) {
					itsInterfaceNames[i] = myDstream.readUnsignedShort();
				}
			}
		} catch (IOException myErr) {
			// A truncated array ends in EOFException, which surfaces here as ClassFormatError.
			throw new ClassFormatError(myErr.toString());
		} finally {
			try {
				myDstream.close();
			} catch (IOException e) {
				Log.ERROR.log(e);
			}
		}
	}

    private int scanConstant(
    		final PosDataStream aStream, 
    		final int index) throws IOException
    {
		// Stores the offset of the tag byte, so Utf8 text begins 3 bytes later (tag plus a
		// two-byte length), which getPoolString relies on.
		itsConstantOffsets[index] = aStream.getPos();
		itsConstantTags[index] = aStream.readByte();
		switch (itsConstantTags[index]) {
		case CONSTANT_Class:
			itsConstantValue1[index] = aStream.readUnsignedShort();
			break;

		case CONSTANT_FieldRef:
		case CONSTANT_MethodRef:
		case CONSTANT_InterfaceMethodRef:
			itsConstantValue1[index] = aStream.readUnsignedShort();
			itsConstantValue2[index] = aStream.readUnsignedShort();
			break;

		case CONSTANT_String:
            // fall through
		case CONSTANT_MethodTypeInfo:
			itsConstantValue1[index] = aStream.readUnsignedShort();
			break;

		case CONSTANT_Integer:
            // fall through
		case CONSTANT_Float:
			// Integer and Float values are not needed, so their 4 bytes are skipped and their
			// value slots stay 0.
			aStream.skip(4);
			break;

		case CONSTANT_Long:
            // fall through
		case CONSTANT_Double:
			aStream.skip(8);
			// Returning 1 tells the caller to skip the next slot, which the format leaves unused
			// after a long or double.
			return 1;

		case CONSTANT_NameAndType:
            // fall through
		case CONSTANT_InvokeDynamicInfo:
			itsConstantValue1[index] = aStream.readUnsignedShort();
			itsConstantValue2[index] = aStream.readUnsignedShort();
			break;

		case CONSTANT_Utf8:
			itsConstantValue1[index] = aStream.readUnsignedShort();
			aStream.skipBytes(itsConstantValue1[index]);
			break;

		case CONSTANT_MethodHandle:
			// A reference-kind byte comes first, then the two-byte reference index.
			itsConstantValue1[index] = aStream.readUnsignedByte();
			itsConstantValue2[index] = aStream.readUnsignedShort();
			break;

		// Any other tag stops parsing, because the size of its entry is not known here.
		default:
			throw new ClassFormatError(itsFilename
					+ ": Unrecognized constant "
					+ itsConstantTags[index] + " at index " + index + " of "
					+ itsConstantTags.length);
		}
		return 0;
    }

	private String getPoolName(final int aPoolPos) {
		// Reads the Utf8 name index stored in value1 of a Class entry.
		return getPoolString(itsConstantValue1[aPoolPos]);
	}

	private String getPoolString(int aPos) {
		if (itsConstantTags[aPos] == CONSTANT_String) {
			// A String entry is followed once to its Utf8 entry.
			aPos = itsConstantValue1[aPos];
		}
		final byte myTag = itsConstantTags[aPos];
		// Tag 0 marks an unfilled slot: a super index of 0 reads value1[0]=0, reaches slot 0 and
		// yields null.
		if (myTag == 0) {
			return null;
		}
		if (myTag != CONSTANT_Utf8) {
			throw new ClassFormatError(itsFilename + ": Not a string! ("
					+ myTag + ")");
		}
		// For a tag at offset 10, the length sits at 11 and 12 and the text starts at 13.
		final int off = itsConstantOffsets[aPos] + 3;
		final int len = itsConstantValue1[aPos];
		return new String(itsBytes, off, len, UTF8);
	}

	/**
	 * Wraps the array in a ByteArrayInputStream subclass so that parsing can record the current
	 * read position through getPos.
	 */
	static class PosDataStream extends DataInputStream {
		ByteStream itsStream;
		PosDataStream(final byte[] aBytes) {
			super(new ByteStream(aBytes));
			// in is the field inherited from FilterInputStream, so the cast recovers the
			// ByteStream passed to super.
			itsStream = (ByteStream) in;
		}
		int getPos() {
			return itsStream.getPos();
		}
		int getCount() {
			return itsStream.getCount();
		}
		int getMark() {
			return itsStream.getMark();
		}
		void mark() {
			mark(0);
		}
		/**
		 * Exposes the protected pos, count and mark fields of ByteArrayInputStream.
		 */
		static class ByteStream extends ByteArrayInputStream {
			ByteStream(byte[] buf) {
				super(buf);
			}
			int getPos() {
				return pos;
			}
			int getCount() {
				return count;
			}
			int getMark() {
				return mark;
			}
		}
	}
}
