package de.ixnovo.halloServer;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Connections.B2ConnectionClient;

import java.util.Properties;

/**
 * Client-Connection, die die Nachricht an einen IpLen10Service übergibt (im selben Prozess oder über
 * einen Proxy des Dienstes). Komprimieren und Dekomprimieren übernimmt B2Connection.
 */
public class RmiDispatcher implements B2ConnectionClient {

	private final Properties connectionProps;
	private IpLen10Service service;

	public RmiDispatcher(Properties connectionProps) {
		this.connectionProps = connectionProps;
	}

	public void setService(IpLen10Service service) {
		this.service = service;
	}

	public IpLen10Service getService() {
		return service;
	}

	@Override
	public B2ByteBuffer converse(B2ByteBuffer sendBuf) throws Exception {
		if (service == null)
			throw new IllegalStateException("Kein IpLen10Service für die Verbindung gesetzt");
		return service.converse(sendBuf);
	}

	@Override
	public void setConnectionParms(String[] connectionParms) {
	}

	@Override
	public int getConMaxBufLen() {
		return Integer.parseInt(connectionProps.getProperty("ConMaxBufLen", "262400").trim());
	}

	@Override
	public void close() {
	}
}
