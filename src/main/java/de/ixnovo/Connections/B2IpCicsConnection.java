/*
 * Adds a CICS handshake and one request per connection to the length-prefixed socket connection.
 * setConnectionParms forwards the address parameters with EBCDIC as the encoding and keeps the
 * transaction name. Each new socket starts by sending that name and requires a five-byte WHAT?
 * reply. converse closes the socket after every exchange, so every call repeats the handshake.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Convert;
import de.ixnovo.ConnectionExceptions.B2ConnectionException;
import de.ixnovo.ConnectionExceptions.B2ConnectionParmsException;

import java.io.IOException;

public abstract class B2IpCicsConnection extends B2IpLen5Connection {

    private String tranName;

    public B2IpCicsConnection() {
    }

    public void setConnectionParms (String[] connectionParms) throws B2ConnectionParmsException {
        // Only indices 0 to 3 are passed on, with "EBCDIC" as the fifth entry; the caller's index
        // 4 is used here as the transaction name instead.
        super.setConnectionParms(new String[] {connectionParms[0]
                ,connectionParms[1]
                ,connectionParms[2]
                ,connectionParms[3]
                ,"EBCDIC"
                }
        );
        try {
            tranName = connectionParms[4];
        } catch (Exception e) {
            // A parameter array without index 4 ends here as a B2ConnectionParmsException.
            throw new B2ConnectionParmsException("fehlerhafte Connection-Parameter: " + B2Convert.concat(connectionParms,","));
        }
        if (connectionParms.length >= 6) {
            try {
                // Index 5 optionally overrides the buffer length; a value that does not parse
                // gives 64000.
                connBufLen = Integer.parseInt(connectionParms[5]);
            } catch (Exception e) {
                connBufLen = 64000;
            }
        }
    }

    protected synchronized boolean newClientSocket() throws B2ConnectionException, IOException {
        // The handshake runs only when the superclass actually opened a new socket, not when one
        // was already open.
        if (super.newClientSocket()) {
            B2ByteBuffer bbCall = new B2ByteBuffer();
            bbCall.addEbcdic(tranName);
            sendNative(bbCall);
            B2ByteBuffer bbRet = receive();
            // The reply is decoded in code page Cp273 whatever the configured encoding is, and
            // both the length of exactly 5 and the text must match.
            String s = new String(bbRet.buf,0,5,"Cp273"); // Bei CICS ist WHAT? immer EBCDIC
            if ((bbRet.len != 5) || (!s.equals("WHAT?"))) {
                throw new B2ConnectionException("ung\u00fcltige Verbindungser\u00f6ffnung: " + s + ".");
            }
            return true;
        } else {
            return false;
        }
    }

    public B2ByteBuffer converse(B2ByteBuffer bb) throws B2ConnectionException, IOException {
        try {
            newClientSocket();
            send(bb);
            B2ByteBuffer recieveBB = receive();
            if (recieveBB.len == 0) {
                throw new B2ConnectionException("L\u00e4nge 0 empfangen");
                }
            // Closing after each exchange makes the next call reopen the socket and repeat the
            // handshake.
            close();
            return recieveBB;
        }
        catch (Exception e) {
            // On any failure the socket is closed before rethrowing, so the next call starts with
            // a fresh socket.
            close();
            throw e;
        }
    }



}
