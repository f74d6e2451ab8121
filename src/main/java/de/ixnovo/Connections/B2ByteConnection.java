package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;

import java.io.IOException;

/**
 * B2ByteConnection<br>
 * Oberklasse der byte-basierten Connections.
 *
 */
public abstract class B2ByteConnection implements Cloneable
	{
	protected B2ByteBuffer connIntBuf;             // Transportzeichenpuffer intern
	protected B2ByteBuffer connExtBuf;             // Transportzeichenpuffer extern
	protected int connTimeOut;                     // Connection-Timeout in ms
	protected int connBufLen;                      // Bufferlaenge fuer Connection

	
	
	/**
	 * Konstruktor
	 */
	public B2ByteConnection ()
		{
		super();
		}

	
	/**
	 * Kopie des Connection-Objektes erstellen <br>
	 */
	public Object clone() throws CloneNotSupportedException
		{
		B2ByteConnection b = (B2ByteConnection) super.clone();
		b.connIntBuf = new B2ByteBuffer (connBufLen);
		b.connExtBuf = new B2ByteBuffer (connBufLen);
		
		if (b instanceof ISCMEventListener)
			{
			SCMEventManager.getInstance().addSCMEventListener((ISCMEventListener)b);
			}
		
		return b;
		}
	
	
  /**
   * Parameter setzen <br>
   */
	public void setConnectionParms(String[] par) throws B2ConnectionParmsException
		{
		connBufLen = 32767; // maximal!
		try
			{
			connTimeOut = Integer.parseInt(par[1].trim());
			connIntBuf = new B2ByteBuffer (connBufLen);
			connExtBuf = new B2ByteBuffer (connBufLen);
			}
		catch (Exception e)
			{
			throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: "+ B2Convert.concat(par, ","));
			}
		}
	
	
	/*
	 * Wird gebraucht, um bestimmte Teilbereiche des Connection-Objektes freizugeben
	 */
	public void close()
			throws
				IOException
		{
		if (this instanceof ISCMEventListener)
			{
			SCMEventManager.getInstance().removeSCMEventListener((ISCMEventListener)this);
			}
		}
	
	
  /**
   * Maximale Bufferlaenge <br>
   */
	public int getConMaxBufLen()
		{
		return connBufLen;
		}


	
  /**
   *  alle Connections muessen das Receive anbieten <br>
   */
	protected abstract B2ByteBuffer receive () 
	  throws 
	  	B2ConnectionException,
	  	B2IllegalUserException,
	  	IOException,
	  	InterruptedException;

	}
