/*
 * Turns exceptions that escape the REST controllers into HTTP responses. Authentication failures
 * become 401 with an ErrorResponse body, authorization failures become 401 with only a
 * WWW-Authenticate header, and IO and all other exceptions become 500. Every handler except the
 * authorization one builds its body through createErrorResponse. That method collects per-source
 * messages from a ServiceException and picks the message text and type name the client sees.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Exceptions.AuthorizationException;
import de.ixnovo.Exceptions.ServiceException;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.context.request.WebRequest;

@RestControllerAdvice
public class CustomExceptionHandler {

	/**
	 * The INFO level given here only matters when the cause is not a ServiceException, since only
	 * such causes are logged.
	 */
	@ExceptionHandler(AuthenticationException.class)
    public final ResponseEntity<ErrorResponse> handleAuthenticationException(AuthenticationException ex, WebRequest request) {

		return new ResponseEntity<>(createErrorResponse(ex, Level.INFO), HttpStatus.UNAUTHORIZED);
    }

	/**
	 * Spring picks the most specific matching handler, so AuthenticationServiceException lands
	 * here instead of above, with the same 401 result.
	 */
	@ExceptionHandler(AuthenticationServiceException.class)
    public final ResponseEntity<ErrorResponse> handleAuthenticationServiceException(AuthenticationException ex, WebRequest request) {

		return new ResponseEntity<>(createErrorResponse(ex, Level.INFO), HttpStatus.UNAUTHORIZED);
    }

	@ExceptionHandler(AuthorizationException.class)
    public final ResponseEntity<?> handleAuthorizationException(AuthorizationException ex, WebRequest request) {

		HttpHeaders headers = new HttpHeaders();
		StringBuilder sb = new StringBuilder();
        // Each entry becomes key="value", or just the key when the value is null. For example,
        // realm→kai with message denied yields realm="kai", message="denied" charset="UTF-8" once
        // the leading space is trimmed.
        for (Map.Entry<String, ?> entry : ex.getMessages().entrySet()) {
        	sb.append(" ");
        	sb.append(entry.getKey());
        	if (entry.getValue() != null) {
	        	sb.append("=\"");
	        	sb.append(entry.getValue().toString());
	        	sb.append("\"");
	        	sb.append(",");
        	}
        }
        // With no entries no header is set, and the 401 goes out with neither body nor challenge.
        if (!sb.isEmpty()) {
        	headers.set(HttpHeaders.WWW_AUTHENTICATE, sb.append(" message=\"").append(ex.getMessage()).append("\"").append(" charset=\"UTF-8\"").toString().trim());
        }
        return new ResponseEntity<>(headers, HttpStatus.UNAUTHORIZED);
    }
	
	@ExceptionHandler(IOException.class)
    public final ResponseEntity<ErrorResponse> handleIOException(IOException ex, WebRequest request) {

		return new ResponseEntity<>(createErrorResponse(ex, Level.INFO), HttpStatus.INTERNAL_SERVER_ERROR);
    }

	/**
	 * Catch-all for exceptions no more specific handler takes; SEVERE is passed as the log level.
	 */
	@ExceptionHandler(Exception.class)
    public ResponseEntity<ErrorResponse> handleAllUncaughtException(Exception ex, WebRequest request) {

		return new ResponseEntity<>(createErrorResponse(ex, Level.SEVERE), HttpStatus.INTERNAL_SERVER_ERROR);
    }

	public static ErrorResponse createErrorResponse(Throwable ex, Level level) {

		// The cause from B2Utils decides logging and the message text. ex itself still supplies
		// the values of source-less entries and the fallback text.
		Throwable cause = B2Utils.getCause(ex);

		Map<String, String> messages = new LinkedHashMap<>();
		// ServiceException causes are not logged here; only their exception data is collected.
		if (cause instanceof ServiceException) {
			ServiceException se = (ServiceException)cause;
			se.getExceptionData().forEach(d -> {
				// An entry without a source is keyed by its own message, with the outer
				// exception's message as value. Other entries are keyed by their source. An equal
				// key overwrites the earlier value but keeps its first position.
				if (d.getSource() == null)
					messages.put(d.getMessage(), ex.getMessage());
				else
					messages.put(d.getSource().toString(), d.getMessage());
			});
		}
		else
			B2Protocol.getInstance().printError(level, cause);
		// NullPointerExceptions, and causes with a null or blank message, get ex's toString
		// followed by " at " and the cause's top stack frame instead. This needs the cause to have
		// at least one stack frame.
		if (cause instanceof NullPointerException || cause.getMessage() == null || cause.getMessage().trim().isEmpty())
			return new ErrorResponse(ex + " at " + cause.getStackTrace()[0].toString(), cause.getClass().getSimpleName(), messages);
		else
			return new ErrorResponse(cause.getMessage(), cause.getClass().getSimpleName(), messages);
	}
}
