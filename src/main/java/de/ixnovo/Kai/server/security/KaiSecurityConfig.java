package de.ixnovo.Kai.server.security;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpStatus;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.HttpStatusEntryPoint;

/**
 * Zustandslose Anmeldung über das JWT im Header X-Auth-Token (JwtHeaderSecurityContextRepository).
 * Offen sind die Anmeldung (refresh und logout antworten ohne gültiges Token selbst), die anonymen
 * Server- und Lizenzinformationen, die Ereignisse, die Auslieferung des Desktop-Clients, die
 * Hessian-Dienste (sie bekommen den Benutzer als Argument) und die Fehlerseite.
 */
@Configuration
public class KaiSecurityConfig {

    @Bean
    public SecurityFilterChain kaiSecurityFilterChain(HttpSecurity http, JwtHeaderSecurityContextRepository securityContextRepository,
            @Value("${api.base.path}") String api) throws Exception {
        http.csrf(AbstractHttpConfigurer::disable)
            .sessionManagement(s -> s.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
            .securityContext(c -> c.securityContextRepository(securityContextRepository))
            .authorizeHttpRequests(a -> a
                .requestMatchers(api + "/auth/login", api + "/auth/triggerKerberos", api + "/auth/refresh", api + "/auth/logout",
                        api + "/serverinfo/getAnonymous", api + "/serverinfo/getInfoText", api + "/serverinfo/getLogLevel",
                        api + "/serverinfo/sse", api + "/lizenz/getLizenz", api + "/lizenz/getLizenzFeatures", api + "/lizenz/getLizenzVersions",
                        api + "/jnlp", api + "/jnlp/**", "/*Service", "/error").permitAll()
                .anyRequest().authenticated())
            .exceptionHandling(e -> e.authenticationEntryPoint(new HttpStatusEntryPoint(HttpStatus.UNAUTHORIZED)));
        return http.build();
    }
}
