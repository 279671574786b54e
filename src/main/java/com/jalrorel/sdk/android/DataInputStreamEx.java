/*
 * Extends DataInputStream with length-prefixed arrays of primitives, bit-packed boolean arrays,
 * line reading and whole-stream reads. Each array reader takes its element count from readSize and
 * then reads that many elements; each void overload copies that result into the caller's array.
 * The wrapped stream is a PushbackInputStream so that readLineToEnd can give back one byte it read
 * ahead.
 */
package com.jalrorel.sdk.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;

class DataInputStreamEx extends DataInputStream {
	
	static final String STR_NULL = "_1dRe3seTv3_";
	static final boolean SIZE_TYPE_BYTE = false;

	public DataInputStreamEx(InputStream in) {
		super(new PushbackInputStream(in));
	}

	public final byte[] readStreamToEnd() throws IOException {
		byte[] buf = new byte[1024];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int read = 0;
		while((read = super.read(buf)) != -1) {
			baos.write(buf, 0, read);
		}
		return baos.toByteArray();
	}
	
	/**
	 * Returns the bytes up to a CR, LF or CRLF, decoded as UTF-8 and without the terminator. For
	 * "ab\r\ncd", successive calls give "ab", then "cd", then an EOFException, and an empty line
	 * gives "".
	 */
	public final String readLineToEnd() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		EOFException eof = null;
		try {
			byte b;
			while(true) {
				b = readByte();
				if(b == '\r' || b == '\n') {
					break;
				}
				line.write(b);
			}
			if(b == '\r') {
				// a lone CR ends the line too: the next line's first byte goes back
				int next = in.read();
				if(next != '\n' && next != -1) {
					((PushbackInputStream) in).unread(next);
				}
			}
		} catch(EOFException e) {
			eof = e;
		}
		String ret = line.size() > 0 ? line.toString("UTF-8") : eof != null ? null : "";
		if(ret == null) {
			throw eof;
		}
		return ret;
	}

	/**
	 * Bits are packed least significant first: element i is bit i % 8 of byte i / 8, so a count of
	 * 10 reads 2 bytes and element 9 is bit 1 of the second byte.
	 */
	public final boolean[] readBooleans() throws IOException {
		boolean[] b = new boolean[readSize()];
		if(b.length > 0) {
			int dataLen = b.length / 8;
			if(b.length % 8 > 0) dataLen++;
			byte[] tmp = new byte[dataLen];
			readFully(tmp);
			int k = 0, m = 0;
			for(int i=0; i<b.length; i++) {
				// The byte is sign-extended before shifting, but the mask keeps only bit m, and m
				// stays within 0 to 7.
				b[i] = ((tmp[k] >> m) & 0x00000001) == 1;
				m++;
				if(m > 7) {
					k++;
					m = 0;
				}
			}
		}
		return b;
	}

	/**
	 * The target array must be at least as long as the decoded count, or an
	 * ArrayIndexOutOfBoundsException is thrown; elements past the count stay unchanged.
	 */
	public final void readBooleans(boolean[] b) throws IOException {
		boolean[] temp = readBooleans();
		for(int i=0; i<temp.length; i++) {
			b[i] = temp[i];
		}
	}

	public final byte[] readBytes() throws IOException {
		byte[] b = new byte[readSize()];
		for(int i=0; i<b.length; i++) {
			 b[i] = readByte();
		}
		return b;
	}

	public final void readBytes(byte[] b) throws IOException {
		byte[] temp = readBytes();
		for(int i=0; i<temp.length; i++) {
			b[i] = temp[i];
		}
	}

	public final int[] readInts() throws IOException {
		int[] a = new int[readSize()];
		for(int i=0; i<a.length; i++) {
			a[i] = readInt();
		}
		return a;
	}

	public final void readInts(int[] v) throws IOException {
		int[] temp = readInts();
		for(int i=0; i<temp.length; i++) {
			v[i] = temp[i];
		}
	}

	public final long[] readLongs() throws IOException {
		long[] l = new long[readSize()];
		for(int i=0; i<l.length; i++) {
			l[i] = readLong();
		}
		return l;
	}

	public final void readLongs(long[] v) throws IOException {
		long[] temp = readLongs();
		for(int i=0; i<temp.length; i++) {
			v[i] = temp[i];
		}
	}

	public final float[] readFloats() throws IOException {
		float[] f = new float[readSize()];
		for(int i=0; i<f.length; i++) {
			f[i] = readFloat();
		}
		return f;
	}

	public final void readFloats(float[] v) throws IOException {
		float[] temp = readFloats();
		for(int i=0; i<temp.length; i++) {
			v[i] = temp[i];
		}
	}

	/**
	 * Returns the number of bytes written; neither stream is closed.
	 */
	public final int copy(OutputStream out) throws IOException {
		int total = 0;
		byte[] buffer = new byte[2048];
		int bytesRead;
		while((bytesRead = read(buffer)) != -1) {
			total += bytesRead;
			out.write(buffer, 0, bytesRead);
		}
		return total;
	}

	private final int readSize() throws IOException {
		// With SIZE_TYPE_BYTE false, the prefix is a 4-byte big-endian int; a negative count makes
		// the array allocation throw NegativeArraySizeException.
		return SIZE_TYPE_BYTE ? (int)readByte() : readInt();
	}
}
