/*
 * Keeps Spring Security's context per request from the X-Auth-Token header instead of a session,
 * and carries Kerberos delegation credentials across requests. When a Kerberos login is saved, its
 * credential is stored in ticketMap under the header value the response sends. Later requests with
 * that same header get the credential put into their authentication details. A scheduled task
 * removes entries whose JWT or credential has run out. Request threads and the scheduler share
 * ticketMap, so every access locks on it.
 */
package de.ixnovo.Kai.server.security;

import de.ixnovo.Basics.B2Protocol;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.ietf.jgss.GSSCredential;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextHolderStrategy;
import org.springframework.security.kerberos.authentication.KerberosServiceRequestToken;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.security.web.context.SecurityContextRepository;
import org.springframework.stereotype.Component;

@Component
public class JwtHeaderSecurityContextRepository implements SecurityContextRepository {

    private final JwtTokenManager jwtTokenManager;
    private final SecurityContextHolderStrategy securityContextHolderStrategy;
    /**
     * Keyed by the raw header value, Bearer prefix included, because both saving and lookup use
     * the header as it stands; TreeMap is not synchronized itself, hence the locks.
     */
    private final Map<String, Object> ticketMap;

    public JwtHeaderSecurityContextRepository(JwtTokenManager jwtTokenManager) {
        this.jwtTokenManager = jwtTokenManager;
        this.securityContextHolderStrategy = SecurityContextHolder.getContextHolderStrategy();
        this.ticketMap = new TreeMap<>();
    }

    @Override
    public SecurityContext loadContext(HttpRequestResponseHolder requestResponseHolder) {
        // An empty context is returned whenever the header is missing, invalid or not a user
        // token, so the request runs unauthenticated.
        SecurityContext context = this.securityContextHolderStrategy.createEmptyContext();
        String bearerToken = requestResponseHolder.getRequest().getHeader("X-Auth-Token");
        try {
            Authentication authentication = jwtTokenManager.getAuthentication(bearerToken);
            // Only the username/password token built by JwtTokenManager is accepted; a null result
            // fails instanceof and leaves the context empty.
            if (authentication instanceof UsernamePasswordAuthenticationToken) {
                UsernamePasswordAuthenticationToken myAuthentication =
                        (UsernamePasswordAuthenticationToken) authentication;
                // Kerberos-Ticket aus der Map holen und in das Authentication-Objekt einfügen
                Object details = myAuthentication.getDetails();
                // The details are a per-request copy of the claims, so the ticket is added only
                // for this request; if no ticket was saved, kerberosTicket is null.
                if (details instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> map = (Map<String, Object>) details;
                    synchronized (ticketMap) {
                        map.put("kerberosTicket", ticketMap.get(bearerToken));
                    }
                }
                context.setAuthentication(myAuthentication);
            }
            return context;
        } catch (Exception e) {
            B2Protocol.getInstance().printError(Level.INFO, e);
            return context;
        }
    }

    @Override
    public void saveContext(SecurityContext context, HttpServletRequest request, HttpServletResponse response) {
        Authentication authentication = context.getAuthentication();
        // Only a Kerberos service request token carries a delegation credential to keep; other
        // authentications are not stored anywhere.
        if (authentication instanceof KerberosServiceRequestToken) {
            KerberosServiceRequestToken spnegoRequestToken = (KerberosServiceRequestToken) authentication;
            // The header must already be set on the response when saveContext runs; otherwise the
            // credential is not kept. Lookup later succeeds only if a request sends exactly the
            // same string.
            String bearerToken = response.getHeader("X-Auth-Token");
            if (bearerToken != null) {
                synchronized (ticketMap) {
                    ticketMap.put(bearerToken, spnegoRequestToken.getTicketValidation().getDelegationCredential());
                }
            }
        }
    }

    @Override
    public boolean containsContext(HttpServletRequest request) {
        // True when the header carries a Bearer token, whether or not that token is valid.
        return jwtTokenManager.hasToken(request);
    }

    /**
     * Entfernt abgelaufene Tickets aus dem Cache.
     */
    @Scheduled(fixedRateString = "${app.krb.cleanupinterval:30000}")
    public void executeTicketMapCleanup() {
        // This runs every 30000 ms unless app.krb.cleanupinterval says otherwise. An entry is
        // dropped when the JWT or the Kerberos credential has 0 seconds left, or when the check
        // throws. A null value is dropped once the JWT has 0 seconds left. Other values that are
        // not a GSSCredential are kept.
        synchronized (ticketMap) {
            if (!ticketMap.isEmpty()) {
                B2Protocol.getInstance().info("<=== Ticket Cache Cleanup ===>");
                // The sweep runs under the same lock, so no request can read or add a ticket while
                // it is in progress.
                ticketMap.entrySet().removeIf(next -> {
                    try {
                        // Seconds left on the JWT; a token without an expiration reports
                        // Integer.MAX_VALUE and is never dropped on that account.
                        int jwtRemaining = jwtTokenManager.getRemainingLifetime(next.getKey());
                        Object obj = next.getValue();
                        boolean drop = obj == null && jwtRemaining == 0;
                        if (obj instanceof GSSCredential) {
                            GSSCredential credential = (GSSCredential) obj;
                            // Returns GSSCredential.INDEFINITE_LIFETIME for a credential that does
                            // not expire, so such an entry stays until its JWT runs out.
                            int repRemaining = credential.getRemainingLifetime();
                            B2Protocol.getInstance().info("\tJWT: " + jwtRemaining);
                            B2Protocol.getInstance().info("\tKRB: " + repRemaining);
                            drop = jwtRemaining == 0 || repRemaining == 0;
                            if (drop) {
                                B2Protocol.getInstance().info("\t==> Ticket wird gelöscht.");
                            }
                        }
                        return drop;
                    } catch (Exception e) {
                        B2Protocol.getInstance().printError(Level.INFO, e);
                        return true;
                    }
                });
            }
        }
    }
}
