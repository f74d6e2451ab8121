/*
 * Handles authentication. login checks the credentials through the user service, creates an access
 * token and a refresh token with JwtTokenManager, and stores an Authentication in
 * SecurityContextHolder. It returns the credentials array [user id, access token, refresh token]
 * as the body. refresh issues the same pair again for a principal that is already authenticated;
 * with no principal it answers with a 302 redirect to "logout". logout clears the security context
 * before telling the user service. loginAnlbu adds Bestandsbuch login data as claims to the token
 * taken from the X-Auth-Token header. triggerKerberos sends a Negotiate challenge.
 */
package de.ixnovo.Kai.server.controller;

import de.ixnovo.Kai.Methods;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.security.JwtTokenManager;
import de.ixnovo.Kai.server.services.ServiceProvider;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("${api.base.path}/auth")
public class AuthController extends AbstractKaiControllerImpl {

	/**
	 * Creates access and refresh tokens, and in loginAnlbu also reads a token from a header and
	 * adds claims to it.
	 */
	@Autowired
	private JwtTokenManager jwtTokenManager;

	@Autowired
	private ServiceProvider serviceProvider;

	@PostMapping("/login")
	public ResponseEntity<?> login(
		String realm,
		String userId,
		String password,
		Boolean keepLoggedIn) {
		// Objects.toString turns a missing value into "", so the user service never gets null
		// here; a request without realm logs in with realm "".
		realm = Objects.toString(realm, "");
		userId = Objects.toString(userId, "");
		password = Objects.toString(password, "");

		// The password is converted by Methods.convertWeb2KaiPassword before the check; a null
		// keepLoggedIn counts as false through Boolean.TRUE.equals.
		User user = serviceProvider.getUserService().login(
			realm,
			userId,
			Methods.convertWeb2KaiPassword(password),
			Boolean.TRUE.equals(keepLoggedIn));

		String accessToken = jwtTokenManager.createToken(user);
		String refreshToken = jwtTokenManager.createRefreshToken(user);
		// The credentials array fixes the order of the response body: index 0 the user id, 1 the
		// access token, 2 the refresh token.
		Authentication authentication = new UsernamePasswordAuthenticationToken(
			user,
			new Object[]{user.getId(), accessToken, refreshToken},
			List.of(new SimpleGrantedAuthority("USER")));
		// Putting the Authentication into the security context makes the new principal visible for
		// the rest of this request.
		SecurityContextHolder.getContext().setAuthentication(authentication);

		return ResponseEntity.ok(authentication.getCredentials());
	}

	@GetMapping("/logout")
	public ResponseEntity<?> logout(@AuthenticationPrincipal User user) {
		SecurityContextHolder.getContext().setAuthentication(null);
		SecurityContextHolder.clearContext();
		// user was bound from the principal before the context was cleared, so the user service
		// still gets the logged-in user.
		serviceProvider.getUserService().logout(user);
		return ResponseEntity.ok(null);
	}

	@PostMapping("/refresh")
	public ResponseEntity<?> refresh(@AuthenticationPrincipal User user) {
		// The principal is null when the request carries no valid authentication; in that case new
		// tokens are refused.
		if(user != null) {
			String accessToken = jwtTokenManager.createToken(user);
			String refreshToken = jwtTokenManager.createRefreshToken(user);

			Authentication authentication = new UsernamePasswordAuthenticationToken(
				user,
				new Object[]{user.getId(), accessToken, refreshToken},
				List.of(new SimpleGrantedAuthority("USER")));
			SecurityContextHolder.getContext().setAuthentication(authentication);

			return ResponseEntity.ok(authentication.getCredentials());
		} else {
			HttpHeaders headers = new HttpHeaders();
			// "logout" is a relative URI, so the client resolves it against the refresh endpoint's
			// path.
			headers.setLocation(URI.create("logout"));
			return new ResponseEntity<>(headers, HttpStatus.FOUND);
		}
	}

	/**
	 * Beschaffe Zugriffstoken für Bestandsbuch-Anwendung.
	 * Erzeugt ein um die Anmeldedaten für das Bestandsbuch erweitertes Token.
	 */
	@PostMapping("/loginAnlbu")
	public ResponseEntity<?> loginAnlbu(
		@RequestHeader(required = false, value = "X-Auth-Token") String authToken,
		@AuthenticationPrincipal User user,
		@RequestPart(name = "realm", required = false) String bukrs,
		@RequestPart(name = "userid", required = false) String userid,
		@RequestPart(name = "password", required = false) String password) {

		// If the header, realm or userid is missing, only a new plain access token is returned,
		// without the Bestandsbuch claims.
		if(user != null) {
			if(authToken == null || bukrs == null || userid == null)
				return ResponseEntity.ok(jwtTokenManager.createToken(user));
			@SuppressWarnings({"rawtypes", "unchecked"})
			Map x_credentials = new LinkedHashMap<>();
			// The claim names contain the realm value, e.g. realm "1000" gives "ANLBU-1000-userid"
			// and "ANLBU-1000-password".
			x_credentials.put("ANLBU-" + bukrs + "-userid", userid);
			// The password claim is added only when one was sent; it is stored after
			// Methods.decryptWebPassword has decrypted it.
			if(password!=null) x_credentials.put("ANLBU-" + bukrs + "-password", Methods.decryptWebPassword(password));
			// The claims are added to the token taken from the X-Auth-Token header, not to a newly
			// created one, and the extended token is returned.
			String accessToken = jwtTokenManager.getToken(authToken);
			String x_auth_token = jwtTokenManager.addClaims(accessToken, x_credentials);

			return ResponseEntity.ok(x_auth_token);
		} else {
			HttpHeaders headers = new HttpHeaders();
			return new ResponseEntity<>(headers, HttpStatus.UNAUTHORIZED);
		}
	}

	/**
	 * Triggers Kerberos authentication by answering a request without
	 * Authorization header with a Negotiate challenge.
	 */
	@GetMapping("/triggerKerberos")
	public ResponseEntity<?> triggerKerberos(
		@RequestHeader(required = false, value = "Authorization") String authorization
	) {
		// A request without an Authorization header gets 401 with "WWW-Authenticate: Negotiate",
		// which asks the client to retry with Kerberos credentials.
		if(authorization == null) {
			HttpHeaders headers = new HttpHeaders();
			headers.set("WWW-Authenticate", "Negotiate");
			return new ResponseEntity<>(headers, HttpStatus.UNAUTHORIZED);
		}

		// When the header is present, null is returned, so no response body is written.
		return null;
	}
}
