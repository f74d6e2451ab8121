/*
 * Exchanges messages that carry a leading 8-character decimal length field over the B2IpConnection
 * socket. setConnectionParms uses parameters 4 to 7 to set four things: EBCDIC (Cp273) or
 * platform-charset length text, closing after each receive, an optional acknowledgement checked by
 * send, and the receive size limit. send writes the length and payload and then waits for any
 * acknowledgement. receive reads the length field, checks it, and then reads exactly that many
 * bytes. Both use the inherited connIntBuf, connExtBuf and connIpBArray, and the next receive
 * re-initialises the returned buffer.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

public abstract class B2IpLen8Connection extends B2IpConnection
{
	private boolean useEBCDICLength = false;
	private boolean willbeClosedAfterReceive = false;
	private String quittungsString = null;
	/**
	 * Bytes of acknowledgement that send expects after each message; 0 switches the check off.
	 * When quittungsString is set, this is its length.
	 */
	private int quittungsLaenge = 0;

	public void setConnectionParms(String connectionParms[]) 
		throws B2ConnectionParmsException
	{
		super.setConnectionParms(connectionParms);
		// Fewer than four parameters raise B2ConnectionParmsException. The later positions are
		// optional, and their flags can only be turned on.
		if(connectionParms.length>=4)
		{
			if(connectionParms.length>=5)
				if(connectionParms[4].equalsIgnoreCase("EBCDIC"))
					useEBCDICLength = true;
			if(connectionParms.length>=6)
				if(connectionParms[5].equalsIgnoreCase("close"))
					willbeClosedAfterReceive = true;
			if(connectionParms.length>=7)
				try
				{
					// A numeric value sets only how many acknowledgement bytes are read.
					// Non-numeric text must match the acknowledgement exactly. An empty string
					// leads to length 0, so send waits for nothing.
					quittungsLaenge = Integer.parseInt(connectionParms[6]);
				}
				catch(Exception ex)
				{
					quittungsString = connectionParms[6];
					quittungsLaenge = quittungsString.length();
				}
			if(connectionParms.length>=8)
			{
				try
				{
					connBufLen = Integer.parseInt(connectionParms[7]);
				}
				catch(Exception ex)
				{
					// A non-numeric buffer size falls back to 262400. Without this parameter, the
					// superclass value applies.
					connBufLen = 262400;
				}
			}			
		}
		else
			throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: "+B2Convert.concat(connectionParms,","));
	}
	
	public void send(de.ixnovo.Basics.B2ByteBuffer outputBuffer) 
		throws de.ixnovo.ConnectionExceptions.B2ConnectionException, 
		       java.io.IOException
	{
		connIntBuf.init();
		// The length covers the payload only, not the 8 length characters. receive reads it back
		// with Integer.parseInt.
		if(useEBCDICLength)
			connIntBuf.addEbcdic(new String(B2Convert.toChars(outputBuffer.len,8)));
		else 
			connIntBuf.add(B2Convert.toChars(outputBuffer.len,8));
		connIntBuf.add(outputBuffer);
		super.send(connIntBuf);
		if(quittungsLaenge>0)
		{
			try
			{
				// Any failure here, including one thrown by the acknowledgement read, becomes a
				// B2ConnectionException with the original message appended.
				receive(quittungsLaenge);
			}
			catch(Exception ex)
			{
				throw new B2ConnectionException("fehlende oder falsche Quittung / "+ex.getMessage());
			}
			// The acknowledgement bytes are decoded with the platform default charset for this
			// comparison.
			if(quittungsString!=null)
				if(!quittungsString.equals(new String(connIpBArray,0,quittungsLaenge)))
						throw new de.ixnovo.ConnectionExceptions.B2ConnectionException("falsche Quittung : "+new String(connIpBArray,0,quittungsLaenge));
		}
	}
	
	public B2ByteBuffer receive() 
		throws de.ixnovo.ConnectionExceptions.B2ConnectionException, 
		       java.io.IOException
	{
		B2Protocol.protocol(150,"");
		B2Protocol.protocol(150,"--- Start receive");
		connExtBuf.init();
		int len;
		len = receive(8);
		// receive(n) reports the number of missing bytes. 8 missing is treated as a closed socket;
		// 1 to 7 missing means a cut-off length field.
		if(len==8)
			throw new B2ConnectionException("Socket closed");
		else if(len>0)
			throw new B2ConnectionException("Ungültige Nachricht empfangen (kein Längenfeld)");
		try
		{
			if(useEBCDICLength)
				len = Integer.parseInt(new String(connIpBArray,0,8,"Cp273"));
			else 
				len = Integer.parseInt(new String(connIpBArray,0,8));
		}
		catch(Exception ex)
		{
			// Up to 100 following bytes are read so the error message shows what arrived instead
			// of a number.
			int ln=connIpSocket.getInputStream().read(connIpBArray,8,100);
			if(useEBCDICLength)
				throw new B2ConnectionException("Ungültige Nachricht empfangen (nicht-numerisches Längenfeld): \""+new String(connIpBArray,0,ln+8,"Cp273")+"\".");
			else throw new B2ConnectionException("Ungültige Nachricht empfangen (nicht-numerisches Längenfeld): \""+new String(connIpBArray,0,ln+8)+"\".");
		}
		// The accepted range is 0 up to the configured limit, inclusive.
		if(len<0 || len>connBufLen)
			throw new B2ConnectionException("Ungültige Nachricht empfangen (Längenfeld "+len+")");
		if(receive(len)>0)
			throw new B2ConnectionException("Ungültige Nachricht empfangen (zu kurz)");
		connExtBuf.add(connIpBArray,len);
		// Closing applies only after a full message was read; failures above leave the socket
		// open.
		if(willbeClosedAfterReceive)
			close();
		B2Protocol.protocol(150,"--- Ende  receive");
		return connExtBuf;
	}					
}
