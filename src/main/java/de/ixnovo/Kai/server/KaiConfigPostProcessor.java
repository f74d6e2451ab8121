/*
 * Adds the properties of the B2Parameter singleton as a property source named "kai.config" ahead
 * of all existing ones, so its values override every other source.
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;

@Order
public class KaiConfigPostProcessor implements EnvironmentPostProcessor {
    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // use the configured B2Parameter as additional PropertySource
        PropertiesPropertySource pps = new PropertiesPropertySource("kai.config", B2Parameter.getInstance().getProperties());

        // add as first property source (highest priority)
        environment.getPropertySources().addFirst(pps);
    }
}
