package de.ixnovo.Kai.server;

import de.ixnovo.Basics.B2Parameter;
import de.ixnovo.Kai.server.services.serverInfoService.StartupLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Start des Kai-Servers.
 */
@SpringBootApplication
public class KaiServer {

    public static void main(String[] args) throws IOException {
        // Die Einstellungen aus application.properties gehen vor dem Start in die B2Parameter, weil
        // Klassen sie beim Laden lesen (TRIM_STRINGS, INPUT_NULL_IF_EMPTY, ...); -D-Angaben haben Vorrang.
        Properties properties = new Properties();
        try (InputStream is = KaiServer.class.getResourceAsStream("/application.properties")) {
            properties.load(is);
        }
        properties.forEach((key, value) -> {
            if (System.getProperty((String) key) == null)
                B2Parameter.getInstance().setProperty((String) key, value);
        });
        // erst danach: B2Protocol liest seine Einstellungen (LogLevel, LogDir, ...) beim Anlegen
        StartupLogger.getInstance().start();
        SpringApplication.run(KaiServer.class, args);
    }
}
