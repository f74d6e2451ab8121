/*
 * Accumulates bytes in a growable array whose unused tail stays filled with spaces. Strings, ints
 * and other buffers are appended at len. Externalization writes only the used part, together with
 * position.
 */
package de.ixnovo.Basics;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class B2ByteBuffer implements Externalizable {
	public byte[] buf;
	public int len;
	public int position;
	
	public B2ByteBuffer() {
		// Starts with room for 32767 bytes; add grows the array on demand.
		this(32767);
	}
	
	public B2ByteBuffer(int n) {
		buf = new byte[n];
		init();
	}
	
	public void copyFrom(B2ByteBuffer bab) {
		init();
		add(bab);
	}

	public void init() {
		len = 0;
		// Blanking the whole array means bytes past len read as spaces, not zeros.
		Arrays.fill(buf, (byte)' ');
		position = 0;
	}
	
	public void add(String s) {
		add(s.getBytes());
	}
	
	public void add(char[] chars) {
		add(new String(chars));
	}
	
	public void add(int i) {
		// Writes the int as two big-endian bytes, so only its low 16 bits survive.
		add(i, 2);
	}
	
	public void add(int i, int len) {
		add(B2Convert.toBytes(i, len));
	}
	
	public void add(B2ByteBuffer bab) {
		add(bab.buf, bab.len);
	}
	
	public void add(byte[] buf) {
		add(buf, buf.length);
	}
	
	public void add(byte[] buf, int len) {
		add(buf, 0, len);
	}
	
	public void add(byte[] buf, int offset, int len) {
		if (this.len + len > this.buf.length) {
			// Grows to twice the capacity or to the capacity plus the added length, whichever is
			// larger: capacity 10 and 30 added bytes give 40.
			byte[] nbuf = new byte[Math.max(this.buf.length << 1, this.buf.length + len)];
			Arrays.fill(nbuf, (byte)' ');
			System.arraycopy(this.buf, 0, nbuf, 0, this.len);
			this.buf = nbuf;
		}
		System.arraycopy(buf, offset, this.buf, this.len, len);
		this.len += len;
	}
	
	public void addEbcdic(String s) throws UnsupportedEncodingException {
		add(s.getBytes("Cp273"));
	}
	
	public String toString() {
		return new String(buf, 0, len);
	}

	public void readExternal(ObjectInput in) throws IOException {
		position = in.readInt();
		len = in.readInt();
		buf = new byte[len];
		in.readFully(buf, 0, len);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(position);
		out.writeInt(len);
		out.write(buf, 0, len);
	}
}
