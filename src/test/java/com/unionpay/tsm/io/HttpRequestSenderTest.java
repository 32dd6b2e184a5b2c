/*
 * Runs HttpRequestSender.sendMessage against local JDK HTTP and HTTPS servers that share one
 * handler. It covers echoed POST bodies, a GET resource answered with 304 on a matching
 * If-Modified-Since so the sender's on-disk cache supplies the body, status codes mapped to
 * AuthException or IOException, and TLS connections checked by host name and by issuer and subject
 * names read from system properties. The servers and self-signed certificates are made once, in
 * the first @Before. The trust store they need is installed through the javax.net.ssl system
 * properties before any HTTPS request.
 */
package com.unionpay.tsm.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.unionpay.tsm.se.ByteCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpRequestSender's methods, cache, auth errors, TLS name and host checks. */
@RunWith(RobolectricTestRunner.class)
public class HttpRequestSenderTest {

	/**
	 * Sent back as Last-Modified and compared, as exact text, with If-Modified-Since; any other
	 * header value gets a fresh body.
	 */
	private static final String LAST_MODIFIED = "Wed, 16 Dec 2026 10:00:00 GMT";
	/**
	 * Distinguished names of the two self-signed certificates; each name is both issuer and
	 * subject of its certificate, which the https test relies on.
	 */
	private static final String NAME = "CN=localhost,O=UPTSM Test";
	private static final String OTHER = "CN=other.example,O=UPTSM Test";
	private static String url;
	private static String trust;
	private static String httpsUrl;
	private static String otherHostUrl;
	/**
	 * Counts the fresh /resource bodies, so the newest body is "version " plus this value.
	 */
	private static int versions;

	/** Echoes POST bodies, serves a versioned resource with Last-Modified, and answers /status/N with N. */
	private static final HttpHandler HANDLER = new HttpHandler() {
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath();
			byte[] body = read(exchange.getRequestBody());
			int status = 200;
			if (path.startsWith("/status/")) {
				// "/status/" is 8 characters, so /status/401 is answered with 401 and an empty
				// body.
				status = Integer.parseInt(path.substring(8));
				body = new byte[0];
			} else if (path.equals("/resource")) {
				// The header must equal LAST_MODIFIED exactly; any other or absent value yields a
				// new version and advances the counter.
				if (LAST_MODIFIED.equals(exchange.getRequestHeaders().getFirst("If-Modified-Since"))) {
					status = 304;
					body = new byte[0];
				} else {
					body = ("version " + (++versions)).getBytes("UTF-8");
					exchange.getResponseHeaders().add("Last-Modified", LAST_MODIFIED);
				}
			}
			// Every request gets its own connection, and so its own TLS handshake.
			exchange.getResponseHeaders().add("Connection", "close");
			// For this server a length of -1 means no body, which the 304 and empty status replies
			// need; 0 would mean a chunked body.
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}
	};

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads one byte at a time up to the end of the stream; the request bodies here are short.
		for (int b; (b = in.read()) >= 0;) {
			out.write(b);
		}
		return out.toByteArray();
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Uses the keytool of the JVM running the tests; a non-zero exit fails the setup at once.
		command[0] = System.getProperty("java.home") + "/bin/keytool";
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	/** Started in the test environment, whose security provider (Conscrypt) both sides use. */
	@Before
	public void startServers() throws Exception {
		// JUnit calls this before every test; the static url makes later calls return at once, so
		// the servers and keys are made only once.
		if (url != null) {
			return;
		}
		// Port 0 lets the system pick a free port, which is read back for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", HANDLER);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();

		// A temp file name is reserved and then replaced by a directory of that name to hold the
		// key stores.
		File dir = File.createTempFile("tls", "");
		dir.delete();
		dir.mkdirs();
		trust = new File(dir, "trust.p12").getPath();
		// Set before any HTTPS request, so the default trust store is the file the two
		// certificates are imported into below.
		System.setProperty("javax.net.ssl.trustStore", trust);
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		httpsUrl = startHttps(new File(dir, "server").getPath(), NAME, "SAN=dns:localhost,ip:127.0.0.1");
		otherHostUrl = startHttps(new File(dir, "other").getPath(), OTHER, "SAN=dns:other.example");
	}

	/** Starts an https server on localhost whose trusted certificate carries name and san. */
	private static String startHttps(String file, String name, String san) throws Exception {
		String keys = file + ".p12";
		// A self-signed RSA key pair valid for 2 days, with the given name and subject alternative
		// names.
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", name,
				"-validity", "2", "-keystore", keys, "-storetype", "PKCS12", "-storepass", "secret", "-ext", san);
		keytool("-exportcert", "-alias", "server", "-keystore", keys, "-storepass", "secret", "-file", file + ".cer");
		// The certificate is imported into the shared trust store under its own name, so the
		// client side trusts it.
		keytool("-importcert", "-noprompt", "-alias", name, "-file", file + ".cer", "-keystore", trust,
				"-storetype", "PKCS12", "-storepass", "secret");

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keyStore, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		// Null trust managers: the server asks for no client certificate and needs only its own
		// key.
		context.init(factory.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", HANDLER);
		https.start();
		return "https://localhost:" + https.getAddress().getPort();
	}

	@Test
	public void postSendsTextOrEncryptedBytes() throws Exception {
		// The echo returns the body as sent, so the non-ASCII text shows that the request and the
		// reply use the same charset; with the last flag true, the hex text also comes back
		// unchanged.
		assertEquals("报文 text", HttpRequestSender.sendMessage(url + "/echo", "报文 text", "POST", null, false));
		assertEquals("0A1B2C", HttpRequestSender.sendMessage(url + "/echo", "0A1B2C", "POST", null, true));
	}

	@Test
	public void getIsServedFromTheCacheOn304AndReloadedWhenTheCacheIsGone() throws Exception {
		String resource = url + "/resource";
		// The first GET stores the body and its Last-Modified; the second is expected to send that
		// value back, get 304 and return the cached body.
		String first = (String) HttpRequestSender.sendMessage(resource, "", "GET", null, false);
		assertEquals(first, HttpRequestSender.sendMessage(resource, "", "GET", null, false));

		// The cache file is named by the MD5 of the URL under java.io.tmpdir/uptsm-http; with it
		// deleted, the sender must fetch a fresh body, which carries the current counter value.
		new File(System.getProperty("java.io.tmpdir"), "uptsm-http/" + ByteCodec.md5(resource) + ".txt").delete();
		String reloaded = (String) HttpRequestSender.sendMessage(resource, "", "GET", null, false);
		assertEquals("version " + versions, reloaded);
		assertEquals(reloaded, HttpRequestSender.sendMessage(resource, "", "GET", null, false));
	}

	@Test
	public void status400And401AreAuthErrorsAndOthersIoErrors() throws Exception {
		// 400 and 401 must raise AuthException and 500 must raise IOException; a request that
		// returns normally fails with the status as the message.
		for (String status : new String[] { "400", "401", "500" }) {
			try {
				HttpRequestSender.sendMessage(url + "/status/" + status, "x", "POST", null, false);
				fail(status);
			} catch (AuthException e) {
				// Fails if 500 lands here; the AuthException branch is tried before the
				// IOException one.
				assertEquals(false, status.equals("500"));
			} catch (IOException e) {
				assertEquals("500", status);
			}
		}
	}

	@Test
	public void httpsNeedsTheCertificatesIssuerAndSubjectNames() throws Exception {
		// The expected names match the localhost certificate, whose issuer and subject are both
		// NAME, so the request succeeds.
		System.setProperty("uptsm.cert.issuer", NAME);
		System.setProperty("uptsm.cert.subject", NAME);
		assertEquals("hello", HttpRequestSender.sendMessage(httpsUrl + "/echo", "hello", "POST", null, false));
		System.setProperty("uptsm.cert.issuer", OTHER);
		System.setProperty("uptsm.cert.subject", OTHER);
		// The names match the other certificate, but it is served as localhost while naming only
		// other.example.
		try {
			HttpRequestSender.sendMessage(otherHostUrl + "/echo", "hello", "POST", null, false);
			fail("a certificate for another host was accepted");
		} catch (IOException expected) {
			// refused by the host name check
		}

		System.setProperty("uptsm.cert.issuer", NAME);
		// The issuer still matches but the subject does not, so this refusal comes from the name
		// check rather than the host.
		System.setProperty("uptsm.cert.subject", "CN=other.example");
		try {
			HttpRequestSender.sendMessage(httpsUrl + "/echo", "hello", "POST", null, false);
			fail("a certificate with another subject was accepted");
		} catch (IOException expected) {
			// refused by CertTrustManager
		} finally {
			// Cleared so later tests start with neither name set.
			System.clearProperty("uptsm.cert.issuer");
			System.clearProperty("uptsm.cert.subject");
		}
	}
}
