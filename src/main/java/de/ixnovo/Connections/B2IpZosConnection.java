package de.ixnovo.Connections;

import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

/**
 * Nachrichtentyp mit 5-stelligem Längenfeld, EBCDIC
 */
public abstract class B2IpZosConnection extends B2IpLen5Connection
{
	/**
	 * 	Übernimmt connectionParms[0..3] und setzt die weiteren Parameter fest:
	 * 	EBCDIC-Längenfeld, NoClose, keine Quittung, Puffergröße 64000
	 */
	public void setConnectionParms(String connectionParms[]) 
		throws B2ConnectionParmsException
	{
		// The empty entry fails to parse and has length 0, so no acknowledgement is read. Fewer
		// than 4 entries throw ArrayIndexOutOfBoundsException.
		super.setConnectionParms(new String[]{connectionParms[0],
											  connectionParms[1],
											  connectionParms[2],
											  connectionParms[3],
											  "EBCDIC", 
											  "NoClose", 
											  "",
											  "64000"});
	}
}
