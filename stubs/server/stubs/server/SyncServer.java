// Stand-in for the app's sync server (wwws./api.budget-sync.example), which can't be had here: HTTPS on loopback with a self-signed certificate made at start.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obnotec.sync.SyncProto.ProtoResponse;
import com.obnotec.sync.SyncProto.SyncRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves what com.obnotec.sync.ServerSync calls:
 * <ul>
 * <li>{@code POST /mobile} (protobuf SyncRequest, answered with ProtoResponse): actions "cadastro",
 * "login", "syncall", "syncupdate";</li>
 * <li>{@code POST /v1/authentication/authentications/login} (JSON: username, password or
 * accessToken, provider, notificationId);</li>
 * <li>{@code POST /v1/event/events} (JSON: metadata, event), answered 202.</li>
 * </ul>
 * Both host names are served by the one listener; point them at 127.0.0.1 with
 * {@code -Djdk.net.hosts.file=} (see {@link HostsFile}) and trust the certificate with
 * {@code -Djavax.net.ssl.trustStore=<stateDir>/truststore.jks}.
 */
public final class SyncServer {

	public static final String PROTO_HOST = "wwws.budget-sync.example";
	public static final String API_HOST = "api.budget-sync.example";
	public static final String STORE_PASSWORD = "changeit";
	/** JVM-wide marker, so classes loaded again by another class loader (Robolectric) reuse the running one. */
	private static final String RUNNING = "stubs.server.SyncServer.running";

	private static SyncServer running;

	private final Path stateDir;
	private final int port;
	private final HttpsServer server;
	private final ExecutorService executor;
	private final SyncStore store;
	private final Gson gson = new Gson();

	private SyncServer(Path stateDir, int port, HttpsServer server, ExecutorService executor, SyncStore store) {
		this.stateDir = stateDir;
		this.port = port;
		this.server = server;
		this.executor = executor;
		this.store = store;
	}

	// ---------------------------------------------------------------- lifecycle

	/** Starts on the port named by -Dsync.server.port (443 when unset). */
	public static SyncServer start(Path stateDir) throws IOException {
		return start(stateDir, Integer.getInteger("sync.server.port", 443));
	}

	/**
	 * Starts the server once per JVM; later calls return the running one. When another class loader
	 * of this JVM already runs it, returns a handle that reaches it over HTTPS only
	 * ({@link #store()} is then null and {@link #stop()} leaves it running).
	 */
	public static synchronized SyncServer start(Path stateDir, int port) throws IOException {
		if (running != null) {
			return running;
		}
		String marker = System.getProperty(RUNNING);
		if (marker != null) {
			int sep = marker.indexOf('|');
			running = new SyncServer(Paths.get(marker.substring(sep + 1)), Integer.parseInt(marker.substring(0, sep)),
					null, null, null);
			return running;
		}
		Path dir = stateDir.toAbsolutePath();
		Files.createDirectories(dir);
		ensureCertificate(dir);
		HostsFile.write(dir.resolve("hosts"));
		SyncStore store = new SyncStore(dir);
		SSLContext ssl = sslContext(dir.resolve("keystore.p12"));
		HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "sync-stand-in");
			t.setDaemon(true);
			return t;
		});
		https.setExecutor(executor);
		SyncServer s = new SyncServer(dir, https.getAddress().getPort(), https, executor, store);
		https.createContext("/", s::handle);
		// Started from a daemon thread so that its dispatcher thread is a daemon too: a test run or
		// a launcher ends when its own work ends.
		Thread starter = new Thread(https::start, "sync-stand-in-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		running = s;
		System.setProperty(RUNNING, s.port + "|" + dir);
		return s;
	}

	/** Stops the server this class loader started (a no-op when none is running). */
	public static synchronized void stop() {
		SyncServer s = running;
		running = null;
		if (s == null || s.server == null) {
			return;
		}
		s.server.stop(0);
		s.executor.shutdownNow();
		System.clearProperty(RUNNING);
	}

	public int port() {
		return port;
	}

	public Path stateDir() {
		return stateDir;
	}

	/** The users, items and events, or null when this handle reaches a server of another class loader. */
	public SyncStore store() {
		return store;
	}

	public Path trustStore() {
		return trustStore(stateDir);
	}

	public Path hostsFile() {
		return stateDir.resolve("hosts");
	}

	/** Where {@link #start} puts the store for {@code -Djavax.net.ssl.trustStore}. */
	public static Path trustStore(Path stateDir) {
		return stateDir.toAbsolutePath().resolve("truststore.jks");
	}

	/** Standalone: {@code java stubs.server.SyncServer [stateDir [port]]}. */
	public static void main(String[] args) throws Exception {
		Path dir = Paths.get(args.length > 0 ? args[0] : "target/sync-server");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		SyncServer s = start(dir, port);
		System.out.println("Sync stand-in listening on https://127.0.0.1:" + s.port() + " for " + PROTO_HOST + " and "
				+ API_HOST);
		System.out.println("Client JVM flags: -Djdk.net.hosts.file=" + s.hostsFile() + " -Djavax.net.ssl.trustStore="
				+ s.trustStore() + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
		new CountDownLatch(1).await();
	}

	// ---------------------------------------------------------------- certificate

	/**
	 * Makes {@code keystore.p12} (a self-signed key for both host names, localhost and 127.0.0.1)
	 * and {@code truststore.jks} (its certificate) in dir with the JDK's keytool, unless both exist.
	 */
	public static void ensureCertificate(Path dir) throws IOException {
		Path keystore = dir.resolve("keystore.p12");
		Path truststore = dir.resolve("truststore.jks");
		if (Files.isRegularFile(keystore) && Files.isRegularFile(truststore)) {
			return;
		}
		Files.createDirectories(dir);
		Files.deleteIfExists(keystore);
		Files.deleteIfExists(truststore);
		Path cert = dir.resolve("server.cer");
		keytool("-genkeypair", "-alias", "sync", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + PROTO_HOST + ", O=Sync stand-in",
				"-ext", "SAN=dns:" + PROTO_HOST + ",dns:" + API_HOST + ",dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", STORE_PASSWORD,
				"-keypass", STORE_PASSWORD);
		keytool("-exportcert", "-alias", "sync", "-rfc", "-file", cert.toString(), "-storetype", "PKCS12",
				"-keystore", keystore.toString(), "-storepass", STORE_PASSWORD);
		keytool("-importcert", "-noprompt", "-alias", "sync", "-file", cert.toString(), "-storetype", "JKS",
				"-keystore", truststore.toString(), "-storepass", STORE_PASSWORD);
	}

	private static void keytool(String... args) throws IOException {
		File jdkTool = new File(System.getProperty("java.home"), "bin/keytool");
		List<String> cmd = new ArrayList<>();
		cmd.add(jdkTool.canExecute() ? jdkTool.getPath() : "keytool");
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
				throw new IOException("keytool " + args[0] + " failed: " + out);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("interrupted", e);
		}
	}

	private static SSLContext sslContext(Path keystore) throws IOException {
		try (InputStream in = Files.newInputStream(keystore)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, STORE_PASSWORD.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, STORE_PASSWORD.toCharArray());
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + keystore, e);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			boolean proto = path.equals("/mobile");
			boolean login = path.equals("/v1/authentication/authentications/login");
			boolean events = path.equals("/v1/event/events");
			if (!proto && !login && !events) {
				json(ex, 404, error("not_found", "Recurso não encontrado: " + path));
			} else if (!ex.getRequestMethod().equals("POST")) {
				ex.getResponseHeaders().set("Allow", "POST");
				if (proto) {
					proto(ex, 405, failure("Método não permitido."));
				} else {
					json(ex, 405, error("method_not_allowed", "Método não permitido."));
				}
			} else if (proto) {
				handleProto(ex);
			} else if (login) {
				handleLogin(ex);
			} else {
				handleEvent(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			try {
				json(ex, 500, error("internal_error", "Erro interno do servidor."));
			} catch (IOException ignored) {
				// the answer was already under way
			}
		}
	}

	private void handleProto(HttpExchange ex) throws IOException {
		SyncRequest req;
		try {
			req = SyncRequest.parseFrom(ex.getRequestBody().readAllBytes());
		} catch (IOException e) {
			proto(ex, 400, failure("Requisição inválida."));
			return;
		}
		try {
			proto(ex, 200, store.handle(req));
		} catch (SyncStore.Failure f) {
			proto(ex, f.status, failure(f.getMessage()));
		}
	}

	private void handleLogin(HttpExchange ex) throws IOException {
		JsonObject body = readJson(ex);
		if (body == null) {
			json(ex, 400, error("invalid_request", "Requisição inválida."));
			return;
		}
		try {
			Map<String, Object> ok = store.login(str(body, "username"), str(body, "password"),
					str(body, "accessToken"), str(body, "provider"), str(body, "notificationId"));
			json(ex, 200, ok);
		} catch (SyncStore.Failure f) {
			json(ex, f.status, error(f.code, f.getMessage()));
		}
	}

	private void handleEvent(HttpExchange ex) throws IOException {
		JsonObject body = readJson(ex);
		JsonObject event = body != null && body.has("event") && body.get("event").isJsonObject()
				? body.getAsJsonObject("event") : null;
		String type = str(event, "type");
		String problem = null;
		if (event == null || type == null || type.isEmpty()) {
			problem = "Evento inválido: informe event.type.";
		} else if (body.has("metadata") && !body.get("metadata").isJsonObject()) {
			problem = "Evento inválido: metadata deve ser um objeto.";
		} else if (type.equals("BUTTON_CLICK")) {
			JsonObject button = event.has("button") && event.get("button").isJsonObject()
					? event.getAsJsonObject("button") : null;
			if (button == null || isBlank(str(button, "id")) || isBlank(str(button, "name"))) {
				problem = "Evento inválido: informe o id e o nome do botão.";
			}
		}
		if (problem != null) {
			Map<String, Object> err = new LinkedHashMap<>();
			err.put("error", problem);
			json(ex, 400, err);
			return;
		}
		store.recordEvent(gson.toJson(body), stateDir.resolve("events.jsonl"));
		ex.sendResponseHeaders(202, -1);
	}

	private static JsonObject readJson(HttpExchange ex) {
		try {
			JsonElement e = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static String str(JsonObject o, String key) {
		if (o == null || !o.has(key) || !o.get(key).isJsonPrimitive()) {
			return null;
		}
		return o.get(key).getAsString();
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static Map<String, Object> error(String code, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("error", code);
		m.put("message", message);
		return m;
	}

	private static ProtoResponse failure(String message) {
		return ProtoResponse.newBuilder().setSuccess(false).setErrorMessage(message).build();
	}

	private void json(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	private static void proto(HttpExchange ex, int status, ProtoResponse r) throws IOException {
		send(ex, status, "application/x-protobuf", r.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
