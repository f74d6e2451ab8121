/*
 * Provides the raw TCP layer for byte-buffer connections: a list of address and port pairs parsed
 * from index 3, a client socket opened on demand, plain writes, and a read loop that fills a
 * shared byte array up to a requested length. newClientSocket tries the configured endpoints in
 * order and keeps the first that connects. send writes a buffer as it is, and receive(int)
 * collects a given number of bytes into connIpBArray. converse retries a failed exchange once on a
 * reopened socket, and close releases both sockets so the next call reconnects.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.Basics.B2Dump;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;
import de.ixnovo.ConnectionExceptions.B2IllegalUserException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;

public abstract class B2IpConnection extends B2ByteConnection {
    /**
     * Read buffer filled by receive(int); it is sized to connBufLen and grown when a larger read
     * is requested.
     */
    protected byte[] connIpBArray;
    /**
     * The open client socket, or null when none is open; newClientSocket opens a socket only while
     * this is null.
     */
    protected Socket connIpSocket;

    /**
     * Parallel to connIpPort: entry i holds the host for port i, and is empty when the parameter
     * gave only a port.
     */
    private String[] connIpAddress;
    private int[] connIpPort;
    private ServerSocket connIpServerSocket;

    /*
        Connection Parameters:
        3: "Address:Port[;Address:Port...]"   // Address
    */

    public B2IpConnection() {
    }

    public Object clone() throws CloneNotSupportedException {
        B2IpConnection ipc = (B2IpConnection)super.clone();
        // A clone gets its own read buffer and no sockets, so it does not share a stream with the
        // original and opens its own on first use.
        ipc.connIpBArray = new byte[ipc.connBufLen];
        ipc.connIpServerSocket = null;
        ipc.connIpSocket = null;
        return ipc;
    }

    public void setConnectionParms(String[] connectionParms) throws B2ConnectionParmsException {
        super.setConnectionParms(connectionParms);
        try {
            // An entry that splits into a single part is taken as a port alone with an empty
            // address; otherwise its first two parts are host and port. Any parse failure, such as
            // a non-numeric port, becomes a B2ConnectionParmsException.
            String[] ipParm = B2Convert.parseArgs(connectionParms[3],";");
            connIpAddress = new String[ipParm.length];
            connIpPort = new int[ipParm.length];
            for (int i=0; (i<ipParm.length); i++) {
                String[] s = B2Convert.parseArgs(ipParm[i],":");
                if (s.length == 1) {
                    connIpAddress[i] = "";
                    connIpPort[i] = Integer.parseInt(s[0].trim());
                }
                else {
                    connIpAddress[i] = s[0];
                    connIpPort[i] = Integer.parseInt(s[1].trim());
                }
            }
        } catch (Exception e) {
            throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: " + B2Convert.concat(connectionParms,","));
        }

        // Allocated after the superclass has processed the parameters, so it uses the buffer
        // length in effect at that point.
        connIpBArray = new byte[connBufLen];
    }

    /** Diese Methode schließt die Socketverbindung.
    *
    *@throws  IOException  entsprechende Exceptions
    */
    public void close() throws IOException {
        // Both sockets are cleared even when already closed, so newClientSocket opens a new one on
        // the next call.
        super.close();
        if (connIpSocket != null) {
            connIpSocket.close();
        }
        connIpSocket = null;
        if (connIpServerSocket != null) {
            connIpServerSocket.close();
        }
        connIpServerSocket = null;
    }

    /** Diese Methode sendet ueber die Socketverbindung.
     * @throws IOException 
    */
    public void send(B2ByteBuffer bb) throws B2ConnectionException, IOException {

        B2Protocol.protocol(150,"");
        B2Protocol.protocol(150,"--- Start senden (" + bb.len + " Byte)");
        // The dump is built only when FINER logging is on, because it formats the whole buffer.
        if (B2Protocol.getInstance().showLevel(Level.FINER)) {
            String[] dump = B2Dump.getDump(bb);
            for (String d : dump) {
                B2Protocol.getInstance().finer(d);
            }
        }

        if (connIpSocket == null) {
            throw new B2ConnectionException("connIpSocket == null");
        } else if (connIpSocket.getOutputStream() == null) {
            throw new B2ConnectionException("outputStream == null");
        } else {
            // The buffer from 0 to bb.len is written and flushed at once; no length prefix or
            // framing is added here.
            connIpSocket.getOutputStream().write(bb.buf, 0, bb.len);
            connIpSocket.getOutputStream().flush();
        }
        B2Protocol.protocol(150,"--- Ende  senden");

    }

    public B2ByteBuffer converse(B2ByteBuffer bb) throws B2ConnectionException, B2IllegalUserException, IOException, InterruptedException {
        // The first attempt reuses a socket that is already open.
        newClientSocket();
        try {
            send(bb);
            B2ByteBuffer bbReceive = receive();
            if (bbReceive.len == 0) {
                throw new B2ConnectionException("L\u00e4nge 0 empfangen");
            }
            return bbReceive;
        }
        catch (Exception e) {
            // Any failure, including a zero-length reply, causes exactly one retry: the socket is
            // closed, reopened and the request resent. The retry's reply is returned without the
            // length check, and its exceptions propagate.
            B2Protocol.protocol(110,""+e.getMessage());
            close();
            newClientSocket();
            send(bb);
            return receive();
        }
    }

    /**
     * Reads into connIpBArray from index 0 until upto bytes have arrived, and returns how many are
     * still missing: asking for 10 bytes that arrive as 6 and then 4 returns 0, while a stream
     * that ends after 6 returns 4.
     */
    protected int receive(int upto) throws B2ConnectionException, IOException {
        if (connIpBArray.length < upto) {
            connIpBArray = new byte[upto];
        }
        // Requests above connBufLen are rejected as a wrong record length.
        if (upto > connBufLen) {
            throw new B2ConnectionException("Falsche Satzl\u00e4nge bei interner Lesefunktion: " + upto);
            }
        if (connIpSocket == null) {
            throw new B2ConnectionException("connIpSocket == null");
        } else if (connIpSocket.getInputStream() == null) {
            throw new B2ConnectionException("inputStream == null");
        } else {
            try {
                int start = 0;
                while (upto > 0) {
                    B2Protocol.protocol(150,"    Start Socket lesen. Upto: " + upto + " Bytes.");
                    B2Protocol.protocol(150,"    Timeout: " + connIpSocket.getSoTimeout());
                    int i = connIpSocket.getInputStream().read(connIpBArray,start,upto);
                    B2Protocol.protocol(150,"    Socket gelesen. Laenge = " + i);
                    // A return value below 1 means end of stream, so the loop stops and the
                    // remaining count is returned.
                    if (i < 1) {
                        break;
                    }
                    if (B2Protocol.getInstance().showLevel(Level.FINER)) {
                        B2ByteBuffer bb = new B2ByteBuffer(connBufLen);
                        bb.add(connIpBArray, start, i);
                        String[] dump = B2Dump.getDump(bb);
                        for (String d : dump) {
                            B2Protocol.getInstance().finer(d);
                        }
                    }
                    upto -= i;
                    start = start + i;
                }
            } catch (InterruptedIOException e2) {
                // A read timeout, set from connTimeOut on the socket, surfaces as
                // InterruptedIOException and becomes a B2ConnectionException.
                throw new B2ConnectionException(e2.getMessage());
            } catch (SocketException e3) {
                // A SocketException is only logged, and the method then returns the number of
                // bytes still missing, so the caller sees a short read.
                B2Protocol.protocol(0,e3.getMessage());
            } catch (Exception e4) {
                B2Protocol.protocol(0,"*** Exception: " + e4);
                throw e4;
            }
        }
        return upto;
    }

    protected synchronized boolean newClientSocket() throws B2ConnectionException, IOException {
        // Returns false for an already open socket, so callers can tell a fresh connection apart,
        // for example to run a handshake only once.
        if (connIpSocket != null) { // schon initialisiert
            return false;
        }
        B2Protocol.protocol(125,"");
        for (int i=0; i<connIpAddress.length; i++) {
            try {
                B2Protocol.protocol(125,"--- Start Oeffne Socket (Adresse = " + connIpAddress[i] + ":" + connIpPort[i] + ")");
                try {
                    byte[] byteAddress = new byte[4];

                    String tmpAddress = connIpAddress[i];
                    int ix = tmpAddress.indexOf(".");
                    for (int j=0; j<4; j++) {
                        if (ix > -1) {
                            byteAddress[j] = (byte)((new Integer(tmpAddress.substring(0,ix))).intValue());
                        } else {
                            byteAddress[j] = (byte)((new Integer(tmpAddress)).intValue());
                        }
                        tmpAddress = tmpAddress.substring(ix+1);
                        ix = tmpAddress.indexOf(".");
                    }
                    try {
                        B2Protocol.protocol(125,"--- Verbindung mit InetAddress " + InetAddress.getByAddress(byteAddress));
                        connIpSocket = new Socket(InetAddress.getByAddress(byteAddress),connIpPort[i]);
                    }
                    catch (Exception ex) {
                        // A numeric address that fails to connect moves straight on to the next
                        // endpoint without trying a connection by name.
                        B2Protocol.getInstance().error(ex);
                        // naechste Adresse versuchen
                        continue;
                    }
                } catch (Exception e) {
                    // keine numerische Adresse: Verbindung ueber den Namen
                } catch (NoSuchMethodError nomethod) {
                    // NoSuchMethodError is fatal except on arm, where the name-based connect below
                    // is tried instead.
                    if (!System.getProperty("os.arch").equals("arm")) {
                        B2Protocol.getInstance().error(nomethod);
                        throw new B2ConnectionException(nomethod.toString());
                    }
                }
                // Reached when parsing failed, for example for a host name or an empty address; a
                // failure here goes to the outer handler, which moves on to the next endpoint
                // unless this was the last.
                if (connIpSocket == null) {
                    try {
                        B2Protocol.protocol(125,"--- Verbindung mit Socket-Addresse " + connIpAddress[i] + " auf Port " + connIpPort[i]);
                        connIpSocket = new Socket (connIpAddress[i],connIpPort[i]);
                    } catch (Exception e) {
                        throw new B2ConnectionException(""+e);
                    }
                }
                try {
                    // connTimeOut applies to every later read on this socket.
                    connIpSocket.setSoTimeout(connTimeOut);
                    if (B2Protocol.getLogLevel() >= 180) {
                        B2Protocol.protocol(180,
                                  "    Remote: " + connIpSocket.getInetAddress().getHostAddress() + ":" + connIpSocket.getPort()
                                + " / Local: "  + connIpSocket.getLocalAddress().getHostAddress() + ":" + connIpSocket.getLocalPort()
                                + " / Buffer s-r: " + connIpSocket.getSendBufferSize() + "-" + connIpSocket.getReceiveBufferSize()
                            );
                    }
                } catch (Exception e) {
                    throw new B2ConnectionException(""+e);
                }
                B2Protocol.protocol(125,"--- Ende  Oeffne Socket (Adresse = " + connIpAddress[i] + ":" + connIpPort[i] + ")");
                return true;
            }
            catch (Exception e) { // try next, if exists - else ...
                // Only the last endpoint's exception propagates; exceptions from earlier endpoints
                // are dropped.
                if (i == connIpAddress.length-1) {
                    throw e;
                }
            }
        }
        // Reached when the last endpoint failed on the numeric path, whose continue ends the loop
        // without an exception.
        throw new B2ConnectionException("Socket konnte nicht geoeffnet werden");
    }

}
