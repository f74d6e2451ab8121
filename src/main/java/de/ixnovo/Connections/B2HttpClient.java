/*
 * Sends a Java-serialized request object to an HTTP or HTTPS URL with a POST and reads a
 * serialized B2ByteBuffer back, admitting only some classes while deserializing.
 * setConnectionParms must run before converse: it stores the URL and, once per JVM, builds a TLS
 * context from an optional CA certificate and an optional PKCS12 client certificate, then installs
 * it as the default for every HttpsURLConnection. A static flag guarded by the class lock records
 * that this setup is done, so later instances reuse it. I/O failures during an exchange become a
 * B2HttpException carrying the server's status message and error body.
 */
package de.ixnovo.Connections;

import de.ixnovo.Basics.B2ByteBuffer;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.ConnectionExceptions.B2HttpException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class B2HttpClient implements B2ConnectionClient {
    /**
     * Shared by all instances: true once the TLS defaults are installed or while the first setup
     * runs, and reset to false if that setup throws so that the next call tries again.
     */
    private static boolean initSSL = false;

    /**
     * Target of every exchange; it is null before setConnectionParms and after close, and converse
     * cannot open a connection in that state.
     */
    private URL url = null;
    /** Longueur maximale du buffer de connexion. */
    private int connBufLen = 262400;

    public B2HttpClient() {
        super();
    }

    /*
        Connection Parameters:
        3: "http(s)://address:port" // URL to POST to
        4: "tls_ca.cert"            // CA certificate as a path name
        6: "XXX"                    // PKCS12 client certificate as a path name
        7: "YYY"                    // password for the client certificate
        8: "BufLen"                 // max buffer size
    */
    public synchronized void setConnectionParms(String[] connectionParms) throws IOException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {

        B2Protocol.protocol(0, "new URL(" + connectionParms[3] + ")");

        url = new URL(connectionParms[3]);

        // The class lock serializes the one-time setup across instances because the flag is
        // static; as a result, only the CA and client certificate indices from the first
        // successful call take effect.
        synchronized (B2HttpClient.class) {
        if (!initSSL) {
            try {
                // The flag is set first and undone in the catch below, so a failed setup leaves it
                // false.
                initSSL = true;

                // Initialize trust store
                TrustManagerFactory trustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

                String caFileName = connectionParms[4];

                // A blank name or a path that does not exist falls back to the JVM's default trust
                // store, which is what init with a null KeyStore selects.
                if (caFileName == null || caFileName.trim().length() <= 0 || !new File(connectionParms[4]).exists()) {
                    trustFactory.init((KeyStore)null);
                } else {
                    FileInputStream fis = new FileInputStream(connectionParms[4]);
                    try {
                        CertificateFactory caCertificateFactory = CertificateFactory.getInstance("X.509");
                        X509Certificate caCert = (X509Certificate) caCertificateFactory.generateCertificate(fis);
                        // The CA certificate is placed alone in an empty in-memory key store, so
                        // the trust managers built from it trust servers that chain to this CA.
                        KeyStore tks = KeyStore.getInstance("JKS");
                        tks.load(null, null);
                        tks.setCertificateEntry("CA", caCert);
                        trustFactory.init(tks);
                    } finally {
                        fis.close();
                    }
                }

                String certFileName = connectionParms[6];
                // Without a usable client certificate file, the key manager factory is initialised
                // without a key store.
                if (certFileName == null || certFileName.trim().length() <= 0 || !new File(connectionParms[6]).exists()) {
                    keyFactory.init(null, null);
                } else {
                    FileInputStream fis = new FileInputStream(connectionParms[6]);
                    try {
                        char[] pass;
                        // An empty or null password becomes a null char array; the same value both
                        // opens the PKCS12 store and unlocks its keys.
                        if (connectionParms[7] != null && connectionParms[7].length() != 0) {
                            pass = connectionParms[7].toCharArray();
                        } else {
                            pass = null;
                        }

                        KeyStore ks = KeyStore.getInstance("PKCS12");
                        ks.load(fis, pass);
                        keyFactory.init(ks, pass);
                    } finally {
                        fis.close();
                    }
                }

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);

                try {
                    // These defaults are process-wide, so every HttpsURLConnection created
                    // afterwards in the JVM uses this socket factory and B2HostnameVerifier. A
                    // SecurityException here is only logged, and the setup still counts as done.
                    HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
                    HttpsURLConnection.setDefaultHostnameVerifier(new B2HostnameVerifier());
                } catch (SecurityException ex) {
                    B2Protocol.protocol(0, ex.getMessage());
                }
            } catch (Exception ex) {
                initSSL = false;
                throw ex;
            }
        }
        }

        // Index 8 is optional; a value that fails to parse, such as "256k", resets the length to
        // 262400.
        if (connectionParms.length >= 9) {
            try {
                connBufLen = Integer.parseInt(connectionParms[8]);
            } catch (Exception ex) {
                connBufLen = 262400;
            }
        }
    }

    /** Diese Methode gibt die URL frei.
    */
    public void close() {
        // After this, converse needs a new setConnectionParms call before it can run again.
        url = null;
    }

    /**
     * A fresh connection is opened on each call, so nothing but the URL carries over between
     * exchanges.
     */
    public B2ByteBuffer converse(B2ByteBuffer request) throws B2HttpException, IOException, ClassNotFoundException {

        // Create HTTP connection
        URLConnection conn = url.openConnection();
        // Enabling output before getOutputStream turns the request into a POST that carries the
        // serialized object.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setAllowUserInteraction(false);
        conn.setRequestProperty("Content-Type", "application/octet-stream");

        try {
            B2ByteBuffer response;

            // Send request
            OutputStream os = new BufferedOutputStream(conn.getOutputStream());
            try {
                ObjectOutputStream oos = new ObjectOutputStream(os);
                // Closing the stream in the finally block flushes the buffered bytes before the
                // response is requested.
                oos.writeObject(request);
            } finally {
                os.close();
            }

            // Read response
            InputStream is = new BufferedInputStream(conn.getInputStream());
            try {
                // Each class descriptor in the response is checked before loading; a rejected
                // class throws InvalidClassException, which is an IOException and so ends in the
                // error handling below.
                ObjectInputStream ois = new ObjectInputStream(is) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        Class<?> c = super.resolveClass(desc);
                        if (!isAcceptedResponseClass(c)) {
                            throw new InvalidClassException(desc.getName(), "class not accepted in response");
                        }
                        return c;
                    }
                };
                // An object of an accepted class other than B2ByteBuffer fails this cast with a
                // ClassCastException, which the catch below does not handle.
                response = (B2ByteBuffer)ois.readObject();
            } finally {
                is.close();
            }

            return response;
        } catch(IOException ex) {
            // Handle timeout etc.
            if (conn instanceof HttpURLConnection) {
                // For HTTP connections the message joins the status message and the error body
                // lines without line breaks; for example, "Internal Server Error" with body lines
                // "a" and "b" gives "Internal Server Error:ab".
                StringBuffer sb = new StringBuffer();

                HttpURLConnection uc = (HttpURLConnection)conn;
                if (uc.getResponseMessage() != null) {
                    sb.append(uc.getResponseMessage());
                }

                InputStream es = uc.getErrorStream();
                if (es != null) {
                    try {
                        BufferedReader br = new BufferedReader(new InputStreamReader(es));
                        String l;

                        if (sb.length() > 0) {
                            sb.append(":");
                        }
                        while ((l = br.readLine()) != null) {
                            sb.append(l);
                        }
                    } finally {
                        es.close();
                    }
                }

                // The original IOException is not attached, so only this text reaches the caller.
                throw new B2HttpException(sb.toString());
            } else if (ex.getCause() != null) {
                // Non-HTTP connections report the cause's message when there is one, and otherwise
                // the exception's own message.
                throw new B2HttpException(ex.getCause().getLocalizedMessage());
            } else {
                throw new B2HttpException(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the length from index 8, or 262400 when none was given or it did not parse.
     */
    public int getConMaxBufLen() {
        return connBufLen;
    }

    /**
     * Array types are reduced to their element type, and primitives are accepted. Otherwise only
     * classes under de.ixnovo. at any depth, or directly in java.lang, are accepted. For
     * example, java.lang.String[] passes but java.util.HashMap does not.
     */
    private static boolean isAcceptedResponseClass(Class<?> c) {
        Class<?> t = c;
        while (t.isArray()) {
            t = t.getComponentType();
        }
        if (t.isPrimitive()) {
            return true;
        }
        String name = t.getName();
        // The indexOf check rejects nested packages: java.lang.Integer passes, while
        // java.lang.reflect.Proxy has another dot after the prefix and fails.
        return name.startsWith("de.ixnovo.")
                || (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0);
    }

}
