package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;

/**
 * Nachrichtenaustausch mit einer Anwendung: komprimiert [DtaApplID|MsgPrefix3|Daten] hinein,
 * komprimiert [MsgPrefix3|Daten] zurück.
 */
public interface IpLen10Service {
	B2ByteBuffer converse(B2ByteBuffer byteBuffer);
}
