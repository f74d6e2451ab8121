/*
 * Wraps raw bytes as a data item whose length is whatever content was last set or copied. Bytes
 * move in and out of a shared B2ByteBuffer through the OldStyle methods, which copy exactly intLen
 * bytes. The NewStyle methods put metadata before those bytes. String conversions are not
 * supported and throw, so content is reached as bytes or, for comparison, as a string built from
 * them.
 */
package de.ixnovo.DataItems;

import de.ixnovo.Basics.B2ByteBuffer;

public class B2DataElementByteBufferItem extends B2DataElementItem {
	
	private boolean isNull = true;
	public B2ByteBuffer myContent;
	
	/**
	 * Every read, write, copy and metadata step of this class uses this length, and all three
	 * length accessors return it.
	 */
	private int intLen;
		
	public B2DataElementByteBufferItem() {
		super();
		myContent = new B2ByteBuffer();
		myContent.init();
		intLen = myContent.len; 
	}

	/**
	 *  @return int
	 */
	public int extLen() {
		return intLen;
	}

	/**
	 *  @return int
	 */
	public int intLen() {
		return intLen;
	}

	/**
	 *  @param buf B2ByteBuffer
	 */
	public void liesDichOldStyle(B2ByteBuffer buf) {
		beforeChanged();
		myContent.init();
		// Copies intLen bytes starting at the source's position and advances that position past
		// them. With position 10 and intLen 4, the next field is read from 14.
		myContent.add(buf.buf,buf.position,intLen);
		buf.position += intLen;
		isNull = false;
		afterChanged();
	}


	/**
	 *  @param buf B2ByteBuffer
	 */
	public void schreibDichOldStyle(B2ByteBuffer buf) {
		// Writes the first intLen bytes of the content into buf.
		myContent.position = 0;
		buf.add(myContent.buf,intLen);
	}

	/**
	 *  @return java.lang.String
	 */
	public String getContentAsString() {
		return new String(myContent.buf,0,myContent.len);
	}


   /**
	*  @return byte[]
	*/
	public byte[] getByteContent() {
		byte b[] = new byte[intLen];
		// The copy has exactly intLen bytes, so intLen must not exceed the length of the content's
		// array.
		System.arraycopy(myContent.buf,0,b,0,intLen);
		return b;
	}


	public void setByteContent(byte[] b) {
		setByteContent(b,false);
	}
	
	public void setByteContent(byte[] b,boolean doInit) {
		// Without doInit the bytes are added to the existing content, so 3 stored bytes plus 2 new
		// ones give intLen 5. Pass true to replace the content instead.
		if (doInit)
		    myContent.init();
		myContent.add(b);
		myContent.position = 0;
		intLen = myContent.len;
	}

	public void setByteContent(byte[] b, int len) {
		setByteContent(b,len,false);
	}
	
	public void setByteContent(byte[] b, int len,boolean doInit) {
		if (doInit)
		    myContent.init();
		myContent.add(b,len);
		myContent.position = 0;
		intLen = myContent.len;
	}


	public void copyFrom(B2DataItem di) {
		beforeChanged();
		// Only another byte-buffer item is copied, and its length is taken along with the bytes.
		if (!(di instanceof B2DataElementByteBufferItem)) return;
		B2DataElementByteBufferItem b2i = (B2DataElementByteBufferItem) di;
		
		intLen = b2i.intLen;
		myContent.copyFrom(b2i.myContent);
		isNull = false;
		afterChanged();
	}

	
	public boolean isNull() {
		return isNull;
	}

	public boolean isContentEmpty() {
		// Emptiness is not defined for this item, so any call fails.
		throw new RuntimeException("isContentEmpty nicht zulässig!");
	}

	public int lenOnBuffer() {
		return intLen;
	}

	public StringBuffer getMetadata() {
		StringBuffer ret = super.getMetadata();
		// Writes the length as one more field, for example "5;" for five bytes, which setMetadata
		// reads back.
		ret.append(intLen).append(";");
		return ret;	}

	protected int setMetadata(String[] d) {
		int index = super.setMetadata(d);
		// A non-numeric field makes Integer.valueOf throw NumberFormatException.
		intLen = Integer.valueOf(d[index]).intValue();
		return index+1;
	}

	public String toCompareString() {
		return getContentAsString();
	}

	protected void liesDichNewStyle(B2ByteBuffer buf) {
		// Reads the metadata before the bytes, in the same order schreibDichNewStyle writes them,
		// so the two stay aligned.
		readMetadataFromBuf(buf);
		liesDichOldStyle(buf);
	}

	protected void schreibDichNewStyle(B2ByteBuffer buf) {
		writeMetadataToBuf(buf);
		schreibDichOldStyle(buf);

	}
	public void fromExternalString(String S) {
		throw new RuntimeException("Methode wird nicht unterst\u00fczt");
	}

	public void fromInternalString(String S) {
		throw new RuntimeException("Methode wird nicht unterst\u00fczt");
	}

	public String toExternalString() {
		throw new RuntimeException("Methode wird nicht unterst\u00fczt");
	}

	public String toInternalString() {
		throw new RuntimeException("Methode wird nicht unterst\u00fczt");
	}

}
