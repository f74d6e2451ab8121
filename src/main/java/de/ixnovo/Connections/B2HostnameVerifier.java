/*
 * Accepts a server certificate for a host in two cases: a CN of its subject or one of its subject
 * alternative names is in the process-wide acceptedSubjects set, or an alternative name equals the
 * host name. Accepted host-and-signature keys go into cachedCerts, so later checks of the same
 * certificate skip the search. A mismatch throws B2HostnameVerifierException naming the
 * certificate's first name, and non-X.509 certificates are refused with false.
 */
package de.ixnovo.Connections;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class B2HostnameVerifier implements HostnameVerifier
{
	private static Set acceptedSubjects = Collections.synchronizedSet(new TreeSet());
	private static Set cachedCerts = Collections.synchronizedSet(new TreeSet());
	
	public boolean verify(String hostname, SSLSession session)
	{
		byte[] b = session.getId();
		StringBuffer string = new StringBuffer();
		for (int i=0; i<b.length; i++) {
			string.append(Integer.toHexString(b[i]));
		}

		Certificate[] peerCertificates = null;
		try {
			peerCertificates = session.getPeerCertificates();
			
			if( peerCertificates[0] instanceof X509Certificate )  
			{ 
				X509Certificate x509 = (X509Certificate)peerCertificates[0];
				
				boolean certInCache = cachedCerts.contains(hostname + new String(x509.getSignature()));
				
				if (!certInCache) {
					Collection altnames;
					
					String acc = null;
					String[] c;
					// Save first available CN for error log
					String availableCN = null;
					
					// The subject is split at commas, and each part holding "CN=" contributes the
					// rest of that part: "CN=a, O=b" yields a.
					c = x509.getSubjectDN().getName().split(",",-1);
					int p;
					for (int i=0; i < c.length; i++) {
						p = c[i].indexOf("CN=");
						if (p != -1) {
							acc = c[i].substring(p+3);
							if (availableCN == null) availableCN = acc;
							if (acceptedSubjects.contains(acc)) {
								cachedCerts.add(hostname + new String(x509.getSignature()));
								return true;
							}
						}
					}
					
					if(( altnames = x509.getSubjectAlternativeNames()) != null)       
					{         
						 for (Iterator iter = altnames.iterator(); iter.hasNext();) {             
							 
							 // Each entry is a list of type and value, and index 1 holds the name.
							 List item = (List) iter.next();             
							 String name = item.get(1).toString();         
							 if (name.equals(hostname)) {
								 cachedCerts.add(hostname + new String(x509.getSignature()));
								 return true;
							 }
							 if (acceptedSubjects.contains(name)) {
								 cachedCerts.add(hostname + new String(x509.getSignature()));
								 return true;
							 }
							 if (availableCN == null) availableCN = name;
						 }       
					}
					
					// The error shows the first CN, or failing that the first alternative name.
					if (availableCN == null) throw new RuntimeException("Server-Zertifikat fehlerhaft. Weder Common Name noch Subject Alternative Names gefunden.");
					throw new B2HostnameVerifierException("Es wird versucht, eine Verbindung mit dem Server \"" + hostname + "\" aufzubauen.\n\n" +
						"Das vom Server übermittelte Sicherheitszertifikat wurde aber für \"" + availableCN + "\" ausgestellt.", availableCN);
				} 
				return certInCache;
			}
			return false;
		
		} catch (RuntimeException e) {
			// Runtime errors, including the mismatch exception, pass through unchanged, while
			// checked exceptions from the session or certificate are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Adds to the static set that all instances and threads share.
	 */
	public static void addAcceptedSubject(String subject) {
		acceptedSubjects.add(subject);
	}


}
