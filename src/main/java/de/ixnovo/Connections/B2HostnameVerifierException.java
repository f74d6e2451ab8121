/*
 * Runtime exception that carries, besides its message, the certificate name that a host-name check
 * rejected.
 */
package de.ixnovo.Connections;

public class B2HostnameVerifierException extends RuntimeException {

	private final String subjectDN;
	
	public B2HostnameVerifierException(String message, String subjectDN) {
		super(message);
		this.subjectDN = subjectDN;
	}
	
	
	public String getSubjectDN() {
		return this.subjectDN;
	}

}
