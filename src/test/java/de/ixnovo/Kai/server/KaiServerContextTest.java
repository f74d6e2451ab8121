/*
 * Starts the whole server on a random port against a MariaDB database that this class drops and
 * creates, and points the server at it through a dynamic property. It then logs in the first
 * administrator twice: once by posting a form to the web login, whose token then authorizes a
 * server-info request, and once through a Hessian proxy of UserService. Both ways must also refuse
 * a wrong password. The database is dropped again after all tests.
 */
package de.ixnovo.Kai.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.caucho.hessian.client.HessianProxyFactory;

import de.ixnovo.Basics.B2Utils;
import de.ixnovo.Kai.pojo.User;
import de.ixnovo.Kai.server.services.userService.UserService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Startet den Server (Profil server) auf einer eigenen MariaDB-Datenbank, die /db/create.sql anlegt
 * (-Dkai.test.mariadb=jdbc:mariadb://host:port/, Vorgabe 127.0.0.1:3306, root ohne Passwort), und
 * meldet den ersten Administrator über AuthController und über Hessian an.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class KaiServerContextTest {

	/**
	 * System property kai.test.mariadb replaces the default server URL; the database name is
	 * appended to it.
	 */
	private static final String SERVER = System.getProperty("kai.test.mariadb", "jdbc:mariadb://127.0.0.1:3306/");
	private static final String DB = "kai_test_context";

	@LocalServerPort
	int port;

	@DynamicPropertySource
	static void datenbank(DynamicPropertyRegistry registry) {
		// Makes the server use this class's own database instead of the configured one.
		registry.add("Kai_dbName", () -> SERVER + DB);
	}

	@BeforeAll
	static void anlegen() throws Exception {
		// Root with an empty password; any database left from an earlier run is dropped first.
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
			c.createStatement().execute("CREATE DATABASE " + DB);
		}
	}

	@AfterAll
	static void loeschen() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER, "root", "")) {
			c.createStatement().execute("DROP DATABASE IF EXISTS " + DB);
		}
	}

	/** Passwort wie der Web-Client: hex(Schlüssel) + hex(IV) + hex(AES-CBC(Passwort)) */
	private static String webPasswort(String pw) throws Exception {
		// Key bytes run from 0 to 15 and IV bytes from 16 down to 1; both travel in the string
		// itself, 32 hex digits each, ahead of the cipher text.
		byte[] key = new byte[16], iv = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) i;
			iv[i] = (byte) (16 - i);
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		HexFormat hex = HexFormat.of();
		// The password is encoded with the platform default charset before encryption.
		return hex.formatHex(key) + hex.formatHex(iv) + hex.formatHex(cipher.doFinal(pw.getBytes()));
	}

	private HttpResponse<String> login(String pw) throws Exception {
		// A form POST with an empty realm, user ADMIN and no persistent login.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/kai/api/auth/login"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("realm=&userId=ADMIN&keepLoggedIn=false&password=" + webPasswort(pw)))
				.build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void anmeldungUndServerinfo() throws Exception {
		HttpResponse<String> r = login("kaiadmin");
		assertEquals(200, r.statusCode(), r.body());
		// The token is taken as the first quoted string in the response body, the text between the
		// first and second double quote.
		String token = r.body().split("\"")[1];
		HttpResponse<String> info = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/kai/api/serverinfo/get"))
				.header("X-Auth-Token", "Bearer " + token).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, info.statusCode());
		// Server info reports the database of this test, which shows the dynamic property took
		// effect.
		assertTrue(info.body().contains("\"databaseName\":\"ApplicationManagedDB:" + SERVER + DB), info.body());
		// A wrong password is answered with status 500.
		assertEquals(500, login("falsch").statusCode());

		// der Android-Client meldet sich über Hessian an
		UserService userService = (UserService) new HessianProxyFactory().create(UserService.class, "http://127.0.0.1:" + port + "/kai/userService");
		// The Hessian client sends the password encrypted with encryptAES instead of the web
		// format.
		User admin = userService.login("", "ADMIN", B2Utils.encryptAES("kaiadmin"), false);
		assertEquals("ADMIN", admin.getUserid());
		// The user returned after this login shows no failed logins, even though a wrong web login
		// came before it.
		assertEquals(0, admin.getFaultylogin());
		assertThrows(Exception.class, () -> userService.login("", "ADMIN", B2Utils.encryptAES("falsch"), false));
	}
}
