/*
 * Packs request data into the OTMA message layout for IMS Connect, sends it over the socket
 * provided by B2IpConnection, and unpacks the reply. setConnectionParms must run first. It turns
 * parameters 4 to 9 and the fixed markers into EBCDIC (Cp273) byte fields, and it builds the
 * client ID that send copies into each header. send puts a fixed header in front of the payload,
 * splits the payload into segments that each start with a length descriptor, and hands everything
 * to the superclass in one call. receive reads segments through receiveSegment until it meets an
 * empty one, checks the marker at the start of the first segment, and collects the data in
 * connExtBuf. converse runs send and receive on a freshly opened client socket.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;

import java.io.UnsupportedEncodingException;
import java.util.GregorianCalendar;

public abstract class B2IpImsOtmaConnection extends B2IpConnection
{
	private byte[] irmreqAsEbcdicArray;
	private byte[] otmaClientIdAsEbcdicArray;
	private byte[] irscsiAsEbcdicArray;
	private byte[] reqstsAsEbcdicArray;
	private byte[][] otmaParmsAsEbcdicArray;
	private String clientIDPrefix;

	public void setConnectionParms(String connectionParms[]) throws B2ConnectionParmsException
	{
		super.setConnectionParms(connectionParms);
		int i;
		try
		{
			// Parameters 4 to 9 are each padded with spaces and cut to exactly 8 characters, so
			// "IMSA" becomes "IMSA    " and "ABCDEFGHIJ" becomes "ABCDEFGH". With fewer than 10
			// parameters the index fails, and the generic catch below handles it.
			otmaParmsAsEbcdicArray = new byte[6][];
			for(i=0;i<otmaParmsAsEbcdicArray.length;i++)
				otmaParmsAsEbcdicArray[i] = (connectionParms[4+i]+"        ").substring(0, 8).getBytes("Cp273");
			// The request-type field comes from the IRMREQ system property and is *SAMPLE* when
			// the property is unset.
			irmreqAsEbcdicArray = System.getProperty("IRMREQ","*SAMPLE*").getBytes("Cp273");
			// These two 8-byte markers are what receive compares against the first 8 bytes of the
			// first reply segment.
			irscsiAsEbcdicArray = "*IRSCSI*".getBytes("Cp273");
			reqstsAsEbcdicArray = "*REQSTS*".getBytes("Cp273");
			// Takes six characters, starting at the second character of user.name, after
			// uppercasing. Parameter 7 is used only when the property is absent. The X padding
			// keeps substring from running short: "operator" gives "PERATO", and an empty name
			// gives "XXXXXX".
			clientIDPrefix = (System.getProperty("user.name",connectionParms[7])+"XXXXXXXX").toUpperCase().substring(1, 7);
			// The client ID is the prefix followed by B2Convert.toChars of the current time in
			// milliseconds with width 2. send rebuilds the ID after each use.
			otmaClientIdAsEbcdicArray =
				(clientIDPrefix+new String(B2Convert.toChars(new GregorianCalendar().getTimeInMillis(),2))).getBytes("Cp273");
			try
			{
				// The buffer limit caps each received segment. It is overridden only when an
				// eleventh parameter exists. A non-numeric value falls back to 32767 here instead
				// of failing the whole call.
				if(connectionParms.length>=11)
					connBufLen = Integer.parseInt(connectionParms[10]);
			}
			catch(Exception ex)
			{
				connBufLen = 32767;
			}
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new B2ConnectionParmsException("Java-Routine 'charsets.jar' nicht implementiert");
		}
		catch(Exception ex)
		{
			B2Protocol.getInstance().error(ex);
			// Any other failure, such as too few parameters, is logged and then reported with the
			// whole parameter list joined by commas.
			throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: "+B2Convert.concat(connectionParms,","));
		}
	}

	public void send(de.ixnovo.Basics.B2ByteBuffer outputBuffer)
		throws de.ixnovo.ConnectionExceptions.B2ConnectionException, 
			   java.io.IOException
	{
		// Nutzdaten werden in Segmente zu je 3950 Byte (+ 4 Byte Descriptor) aufgeteilt
		int nso = outputBuffer.len/3950;
		int rest = outputBuffer.len%3950;
		// Computes the wire size of all segments: 3954 bytes per full segment, plus the remainder
		// and its 4-byte descriptor. For 8000 bytes, nso is 2 and rest is 100, so len is
		// 2*3954+104 = 8012. An empty buffer gives 0, and then only the closing descriptor follows
		// the header.
		int len = nso*3954;
		if (rest>0)
			len += 4+rest;
		connIntBuf.init();
		// The total is the segment bytes plus a constant 121 for the fixed fields written below.
		// This constant must stay in step with the sizes of those fields.
		connIntBuf.add(len+121,4);					// Gesamtlaenge
		connIntBuf.add(80,2);						// Protokoll-Version
		connIntBuf.add(0,2);						// reserviert
		connIntBuf.add(irmreqAsEbcdicArray);		// Request-Typ
		connIntBuf.add(0,4);						// reservierte Felder
		connIntBuf.add(0,1);						//  -
		connIntBuf.add(0,1);						//  -
		connIntBuf.add(0,1);						//  -
		connIntBuf.add(0,1);						// reserviert
		connIntBuf.add(this.otmaClientIdAsEbcdicArray);
		connIntBuf.add(0,1);						// reserviert
		connIntBuf.add(32,1);						// Flags: timeout
		connIntBuf.add(0,1);						// reserviert
		connIntBuf.add(64,1);						// Flags: ACK erforderlich
		connIntBuf.add(otmaParmsAsEbcdicArray[0]);	// DataStore ID
		connIntBuf.add(otmaParmsAsEbcdicArray[1]);	// reserviert
		connIntBuf.add(otmaParmsAsEbcdicArray[2]);	// reserviert
		connIntBuf.add(otmaParmsAsEbcdicArray[3]);	// reserviert
		connIntBuf.add(otmaParmsAsEbcdicArray[4]);	// LTERM name
		connIntBuf.add(otmaParmsAsEbcdicArray[5]);	// reserviert
		connIntBuf.add(33,2);						// Flags: Transaktions-Code vorhanden
		connIntBuf.add(0,2);						// reserviert
		// irscsi-Teil
			otmaClientIdAsEbcdicArray =
				(clientIDPrefix+new String(B2Convert.toChars(new GregorianCalendar().getTimeInMillis(),2))).getBytes("Cp273");
			// The client ID was rebuilt just above, after the header had already used the old one.
			// So only the next send carries the new ID.
			connIntBuf.add(otmaParmsAsEbcdicArray[0]);	// DataStore ID
			connIntBuf.add(64,1);						// Flags: ACK erforderlich
			connIntBuf.add("010W850             ");		// Transaktions-Code
		for(int i=0;i<nso;i++)
		{
			// Each full segment's descriptor holds 3954: the 3950 data bytes plus the 4 descriptor
			// bytes themselves.
			connIntBuf.add(3954,2);
			connIntBuf.add(0,2);						// reserviert
			connIntBuf.add(outputBuffer.buf,i*3950,3950);
		}
		if(rest>0)
		{
			connIntBuf.add(rest+4,2);
			connIntBuf.add(0,2); 						// reserviert
			connIntBuf.add(outputBuffer.buf,nso*3950,rest);
		}
		// Abschluss-Segment-Descriptor
		connIntBuf.add(4,2);
		// A descriptor of length 4 is an empty segment. receiveSegment reports it as 0, and
		// receive treats that as the end of the message.
		connIntBuf.add(0,2); 	
		super.send(connIntBuf);
	}
	
	public B2ByteBuffer converse(B2ByteBuffer outputBuffer) 
		throws de.ixnovo.ConnectionExceptions.B2ConnectionException, 
			   B2IllegalUserException,
		       java.io.IOException
	{			
		// Every conversation opens a new client socket before sending. receive may close it again
		// afterwards.
		newClientSocket();
		send(outputBuffer);
		B2ByteBuffer ret = receive();
		if(ret.len==0)
			throw new B2ConnectionException("Länge 0 empfangen");
		return ret;
	}
	
	public B2ByteBuffer receive() 
		throws B2ConnectionException, 
			   B2IllegalUserException, 
		       java.io.IOException
	{
		B2Protocol.protocol(150,"");
		B2Protocol.protocol(150,"--- Start receive");
		connExtBuf.init();
		int len;
		byte[] bbuffer1, bbuffer2, bbuffer3;
		bbuffer1 = new byte[8];
		bbuffer2 = new byte[4];
		bbuffer3 = new byte[4];
		try
		{
			while(true)
			{
				len = receiveSegment();
				// Only the first segment carries a 16-byte prefix: an 8-byte marker followed by
				// two 4-byte numbers.
				if(connExtBuf.len==0)
				{
					// An empty first segment also ends up here, because receiveSegment then
					// returns 0.
					if(len<16)
						throw new B2ConnectionException("ungültiges OTMA-Nachrichtenformat (erstes Segment "+len+" Byte)");
					System.arraycopy(this.connIpBArray,0,bbuffer1,0,8);
					// A segment starting with *IRSCSI* is a data reply. Only its bytes after the
					// 16-byte prefix are kept.
					if(java.util.Arrays.equals(bbuffer1,irscsiAsEbcdicArray))
						connExtBuf.add(connIpBArray,16,len-16);
					else if(java.util.Arrays.equals(bbuffer1,reqstsAsEbcdicArray))
					{
						// A segment starting with *REQSTS* is a status reply. Bytes 8 to 11 hold a
						// return code and bytes 12 to 15 a reason code. The pair 8/40 becomes
						// B2IllegalUserException; any other pair becomes a B2ConnectionException
						// that names both codes.
						System.arraycopy(this.connIpBArray,8,bbuffer2,0,4);
						System.arraycopy(this.connIpBArray,12,bbuffer3,0,4);
						if(B2Convert.toInt(bbuffer2,4)==8
						&& B2Convert.toInt(bbuffer3,4)==40)
							throw new B2IllegalUserException("");
						else throw new B2ConnectionException("Fehler aus IMS-Connect ("+B2Convert.toInt(bbuffer2,4)+"/"+B2Convert.toInt(bbuffer3,4)+")");
					}
					else throw new B2ConnectionException("ungültiges OTMA-Nachrichtenformat (Kennung erstes Segment = "+new String(bbuffer1,"Cp273")+")");
				}
				else if(len!=0) 
					connExtBuf.add(connIpBArray,len);
				else break;
			}
		}
		catch(B2ConnectionException ex)
		{
			// B2ConnectionException closes the connection before it propagates. An IOException
			// passes through without closing.
			this.close();
			throw ex;
		}
		// After a complete message, only B2ConnectionClient instances are closed; all others are
		// left open. The returned buffer is the instance's connExtBuf, which the next receive
		// re-initialises.
		if(this instanceof B2ConnectionClient)
			this.close();
		B2Protocol.protocol(150,"--- Ende  receive");
		return connExtBuf;
	}					

	/**
	 * Liest ein IMS-Segment
	 * @return Länge der gelesenen Daten ohne Segment-Descriptor, 0 bei Ende
	 */
	private int receiveSegment()
		throws B2ConnectionException, java.io.IOException
	{
		int len;
		// A positive result from receive(n) means not all bytes arrived. This is treated as an
		// incomplete message and reported as an error.
		if(receive(4)>0)
			throw new B2ConnectionException("unvollständiges OTMA-Segment (Descriptor)");
		// The first two bytes of the descriptor hold the segment length, including the 4
		// descriptor bytes. So 3954 yields 3950 payload bytes, and 4 yields 0, the end marker.
		// Values below 4 also count as the end.
		len = B2Convert.toInt(connIpBArray, 2) - 4;
		if(len<=0) return 0;
		// connBufLen limits a single segment, not the whole message collected in connExtBuf.
		if(len>connBufLen)
			throw new B2ConnectionException("ungültiges OTMA-Nachrichtenformat (Segmentlänge "+len+" Byte)");
		// The payload then starts at offset 0 of connIpBArray, which is where receive reads the
		// marker and copies the data from.
		if(receive(len)>0)
			throw new B2ConnectionException("unvollständiges OTMA-Segment ("+len+" Byte erwartet)");
		return len;
	}
}
