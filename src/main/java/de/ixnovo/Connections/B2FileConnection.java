/*
 * Exchanges messages through three files in one directory. The sender writes DATA and then creates
 * READY (when the object is a B2ConnectionClient) or DONE (otherwise), and the receiver polls
 * every 50 ms for the flag the other side creates. setConnectionParms must run first, because it
 * sets up the files and the buffers that send and receive use. After reading, the receiver deletes
 * all three files, which frees the directory for the next message.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class B2FileConnection extends B2ByteConnection
	{
	private File myDataFile;
	private File myReadyFile;
	private File myDoneFile;
	private int connNumberOfThreads;

	
	/**
	 * Parameter setzen <br>
	 */
	public void setConnectionParms(String[] par) throws B2ConnectionParmsException
		{
		super.setConnectionParms(par);
		
		try
			{
			// File-spezifische Parameter analysieren:
			int p = par[3].lastIndexOf ('-');
			// par[3] is split at its last '-', so "/x/box-7" yields /x/box/DATA.7, READY.7 and
			// DONE.7. Without a '-', substring fails and the parameters are rejected.
			myDataFile = new File (par[3].substring(0, p) + File.separator + "DATA." + par[3].substring (p+1));
			myReadyFile = new File (par[3].substring(0, p) + File.separator + "READY." + par[3].substring (p+1));
			myDoneFile = new File (par[3].substring(0, p) + File.separator + "DONE." + par[3].substring (p+1));
			if (par.length > 4)
				connNumberOfThreads = Integer.parseInt(par[4]); // Multithreading
			else
				connNumberOfThreads = 1;
			}
		catch (Exception e)
			{
			throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: "+ B2Convert.concat(par, ","));
			}
		}


	/**
	 * Senden
	 */
	public void send (B2ByteBuffer sendBuf) throws IOException, InterruptedException
		{
		B2Protocol.protocol (150, "");
		B2Protocol.protocol (150, "--- Start senden"); 
		// Removes leftover files of an earlier exchange, retrying every 50 ms until none remains.
		while (myDataFile.exists() || myReadyFile.exists() || myDoneFile.exists())
			{
			myDataFile.delete();
			myReadyFile.delete();
			myDoneFile.delete();
			Thread.sleep (50);
			}
		bufferFuellen (connIntBuf, sendBuf);
		FileOutputStream sendRec = new FileOutputStream (myDataFile);
		try
			{
			sendRec.write (connIntBuf.buf, 0, connIntBuf.len);
			}
		finally
			{
			sendRec.close();
			}
		if (this instanceof B2ConnectionClient)
			myReadyFile.createNewFile();
		else
			myDoneFile.createNewFile();
		B2Protocol.protocol (150, "--- Ende  senden");
		}
	
	  
	/**
	 * Receive
	 */
	public B2ByteBuffer receive () 
	  throws 
	  	B2ConnectionException,
	  	IOException,
	  	InterruptedException
		{
		boolean isClient = (this instanceof B2ConnectionClient);
		File pollFile = isClient ? myDoneFile : myReadyFile;
		B2Protocol.protocol (150, "");
		B2Protocol.protocol (150, "--- Start receive"); 
		// Only the client times out. timer starts at 1 and grows by 50 per sleep, so a timeout of
		// 1000 ms throws after 20 sleeps, when timer reaches 1001.
		int timer = 1;
		while (!pollFile.exists())
			{
			if (isClient)
				if (connTimeOut > 0)
					{ // 0 bedeutet: Unendlich
					if (timer > connTimeOut)
						throw new B2ConnectionException ("Timeout.");
					}
			Thread.sleep(50);
			timer += 50;
			}
		FileInputStream rec = new FileInputStream (myDataFile);
		try
			{
			connIntBuf.len = rec.read (connIntBuf.buf);
			}
		finally
			{
			rec.close();
			}
		while (myDataFile.exists() || myReadyFile.exists() || myDoneFile.exists())
			{
			myDataFile.delete();
			myReadyFile.delete();
			myDoneFile.delete();
			Thread.sleep (50);
			}
		// connExtBuf is reused, so the next receive overwrites the returned buffer.
		bufferLesen (connExtBuf, connIntBuf);
		B2Protocol.protocol (150, "--- Ende  receive");
		return connExtBuf;
		}
	

	public B2ByteBuffer converse (B2ByteBuffer messageBuffer) throws B2ConnectionException, IOException, InterruptedException
		{
		send (messageBuffer);
		return receive();
		}

	
	/**
	 * Ends each message with CR LF, which bufferLesen drops again by copying len - 2 bytes.
	 */
	protected void bufferFuellen (B2ByteBuffer pBuf, B2ByteBuffer message)
		{
		pBuf.init();
		pBuf.add (message);
		pBuf.add ("\r\n");
		}
	
	
	protected void bufferLesen (B2ByteBuffer pBuf, B2ByteBuffer message)
		{
		pBuf.init();
		pBuf.add (message.buf, message.len - 2);
		}
	  }
