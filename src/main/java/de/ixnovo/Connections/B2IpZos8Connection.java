package de.ixnovo.Connections;

import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

/**
 * Nachrichtentyp mit 8-stelligem Längenfeld, EBCDIC
 */
public abstract class B2IpZos8Connection extends B2IpLen8Connection
{
	/**
	 * 	Übernimmt connectionParms[0..3] und setzt die weiteren Parameter fest:
	 * 	EBCDIC-Längenfeld, NoClose, keine Quittung, Puffergröße 8388608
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
											  "8388608"});
	}
}
