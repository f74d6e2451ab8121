/*
 * Issues and reads HMAC-signed JWTs that carry a User under the USER claim. The signing key is
 * created on first use and held only in memory, so tokens issued before a restart fail
 * verification afterwards. Parsing uses a Jackson deserializer told to map USER back to the User
 * class, which lets getAuthentication cast the claim directly. Callers pass the raw header value,
 * and getToken strips the "Bearer " prefix before parsing.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Kai.pojo.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.io.Deserializer;
import io.jsonwebtoken.jackson.io.JacksonDeserializer;
import io.jsonwebtoken.lang.Maps;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class JwtTokenManager {

	/**
	 * Lifetimes in milliseconds: 3600000 is one hour for access tokens and 43200000 is twelve
	 * hours for refresh tokens. A value of 0 or less issues tokens without expiration, and values
	 * must fit an int (about 24.8 days).
	 */
	@Value("${app.jwt.expiration:3600000}")
	private int jwtExpiration;
	@Value("${app.jwt.refresh.expiration:43200000}")
	private int jwtRefreshExpiration;
	private SecretKey jwtKey;
	private Deserializer<Map<String, ?>> deserializer;

	public JwtTokenManager() {
		// Maps the USER claim to User so parsing yields a User object rather than a plain map;
		// other claims keep Jackson's default types.
		Map<String, Class<?>> type = Maps.<String, Class<?>>of("USER", User.class).build();
		deserializer = new JacksonDeserializer(type);
	}

	public String createToken(User user) {
		JwtBuilder builder = Jwts.builder();
		builder.claim("USER", user);

		// Without an expiration, getRemainingLifetime later reports Integer.MAX_VALUE for this
		// token.
		if (jwtExpiration > 0) {
			Date now = new Date();
			Date expiration = new Date(now.getTime() + jwtExpiration);
			builder.issuedAt(now).expiration(expiration);
		}

		return builder.signWith(getKey()).compact();
	}

	public String createRefreshToken(User user) {
		JwtBuilder builder = Jwts.builder();
		builder.claim("USER", user);

		if (jwtRefreshExpiration > 0) {
			Date now = new Date();
			Date expiration = new Date(now.getTime() + jwtRefreshExpiration);
			builder.issuedAt(now).expiration(expiration);
		}

		return builder.signWith(getKey()).compact();
	}

	public String addClaims(String token, Map<String, Object> data) {
		// Expects the bare token without "Bearer ". The result is a newly signed token in which
		// data overwrites claims of the same name, exp and iat included. It returns null when the
		// token is null or data is null or empty, and an expired or invalid token makes getClaims
		// throw.
		if (token != null && data != null && !data.isEmpty()) {
			Claims claims = getClaims(token);
			JwtBuilder builder = Jwts.builder();
			builder.claims(claims);
			builder.claims(data);

			return builder.signWith(getKey()).compact();
		} else {
			return null;
		}
	}

	/**
	 * Wandelt einen ExternalToken in einen Authentication-Footprint um
	 * 
	 * @param bearerToken
	 * @return null oder Authentication-Objekt
	 */
	public Authentication getAuthentication(String bearerToken) {
		// Returns null when the header lacks the Bearer prefix; parse failures, expiry included,
		// become AuthenticationServiceException.
		String token = getToken(bearerToken);

		if (token != null) {
			try {
				Claims claims = getClaims(token);
				User user = (User) claims.get("USER");

				if (user != null) {
					// Every valid token grants the single authority USER. The credentials are an
					// array of the user id, the bare token and a null slot.
					Collection<GrantedAuthority> authorities = Set.of(new SimpleGrantedAuthority("USER"));
					UsernamePasswordAuthenticationToken myAuthentication = new UsernamePasswordAuthenticationToken(user,
							new Object[] { user.getId(), token, null }, authorities);

					// A mutable copy of the claims, which JwtHeaderSecurityContextRepository
					// extends with a kerberosTicket entry.
					myAuthentication.setDetails(new HashMap<>(claims));

					return myAuthentication;
				}
			} catch (Exception e) {
				throw new AuthenticationServiceException(e.getMessage(), e);
			}
		}

		return null;
	}

	public boolean hasToken(HttpServletRequest request) {
		String bearerToken = request.getHeader("X-Auth-Token");
		String token = getToken(bearerToken);

		return token != null;
	}

	public String getToken(String bearerToken) {
		String token = null;

		if (StringUtils.hasText(bearerToken) && bearerToken.startsWith("Bearer ")) {
			// 7 is the length of "Bearer ", so "Bearer abc" gives "abc"; the check is
			// case-sensitive, so "bearer abc" gives null.
			token = bearerToken.substring(7);
		}

		return token;
	}

	public int getRemainingLifetime(String bearer) {
		String token = getToken(bearer);

		if (token != null) {
			int _rtn;

			try {
				Claims claims = getClaims(token);
				if (claims.getExpiration() == null) {
					return Integer.MAX_VALUE;
				}
				// Milliseconds until expiry; dividing by 1000 rounds down, so 90500 ms left gives
				// 90 seconds.
				long time = claims.getExpiration().getTime() - System.currentTimeMillis();

				if (time < 0) {
					_rtn = 0;
				} else {
					_rtn = (int) (time / 1000);
				}
			} catch (ExpiredJwtException e) {
				B2Protocol.getInstance().info(e.getMessage());
				_rtn = 0;
			}

			return _rtn;
		}

		// A header without a Bearer token counts as 0 seconds left.
		return 0;
	}

	private Claims getClaims(String token) {
		// Verifies the signature with the in-memory key and rejects expired tokens, both by
		// throwing.
		return Jwts.parser().json(deserializer).verifyWith(getKey()).build().parseSignedClaims(token).getPayload();
	}

	/**
	 * Erzeugt einen zufälligen Key zur Signierung des Tokens. Dieser ist solange
	 * gültig, wie die Applikation läuft. Sie kann also nicht serverübergreifend
	 * arbeiten.
	 * 
	 * @return Signing key
	 */
	private synchronized SecretKey getKey() {
		if (this.jwtKey == null) {
			// Created under the method's lock, so concurrent first calls share one key.
			this.jwtKey = Jwts.SIG.HS256.key().build();
		}

		return jwtKey;
	}
}
