// Replacement for the video cloud API, for runs and tests on this machine. It keeps stream targets,
// bucket proxy tokens, presigned upload URLs and the bucket's stored objects in memory, and serves
// them over HTTPS with the certificate in stubs/localhost.p12. It answers as a trial account: every
// token is expiration_fixed and keeps the expiry it was issued with.
package videocloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class VideoCloudServer {
	public static final String API_PATH = "/api/wse/v2/stream_targets/";
	public static final String HEADER_PREFIX = "x-cdn";
	private static final long UPLOAD_URL_SECONDS = 300;
	private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();

	private record Target(String id, String name, String region, String root) {
	}

	private record Token(String targetId, String uptimeId, String bpts, LocalDateTime expiration) {
	}

	private record Upload(String path, boolean wildcard, LocalDateTime expires) {
	}

	private record StoredObject(byte[] body, Map<String, String> headers) {
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer server;
	private final String apiToken;
	private final long tokenLifetimeSeconds;
	private final boolean wildcardUploads;
	private final Map<String, Target> targets = new ConcurrentHashMap<>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<>();
	private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
	private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

	/**
	 * @param port					the port on localhost, 0 for a free one
	 * @param apiToken				the bearer token that API calls must carry
	 * @param tokenLifetimeSeconds	how long a bucket proxy token lives from its issue
	 * @param wildcardUploads		one presigned URL per stream folder instead of one per file
	 */
	public VideoCloudServer(int port, String apiToken, long tokenLifetimeSeconds, boolean wildcardUploads) throws IOException, GeneralSecurityException {
		this.apiToken = apiToken;
		this.tokenLifetimeSeconds = tokenLifetimeSeconds;
		this.wildcardUploads = wildcardUploads;
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
			keyStore.load(in, KEYSTORE_PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, KEYSTORE_PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "video-cloud");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext(API_PATH, guarded(this::api));
		server.createContext("/proxy/", guarded(this::bucketProxy));
		server.createContext("/upload/", guarded(this::upload));
		server.createContext("/cdn/", guarded(this::serve));
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: VideoCloudServer <port> <api token> [token lifetime seconds, 3600] [wildcard uploads, false]");
			System.exit(2);
		}
		VideoCloudServer server = new VideoCloudServer(Integer.parseInt(args[0]), args[1],
				args.length > 2 ? Long.parseLong(args[2]) : 3600, args.length > 3 && Boolean.parseBoolean(args[3]));
		server.start();
		System.out.println("video cloud API replacement on https://localhost:" + server.getPort() + API_PATH);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private String baseUrl() {
		return "https://localhost:" + getPort();
	}

	private static LocalDateTime now() {
		return LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
	}

	private String newId() {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	private interface Handler {
		void handle(HttpExchange exchange) throws IOException;
	}

	private HttpHandler guarded(Handler handler) {
		return exchange -> {
			try (exchange) {
				handler.handle(exchange);
			} catch (RuntimeException e) {
				send(exchange, 400, Map.of("error", String.valueOf(e.getMessage())));
			}
		};
	}

	private void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] body = mapper.writeValueAsBytes(json);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
	}

	private void api(HttpExchange exchange) throws IOException {
		if (!("Bearer " + apiToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))
				|| exchange.getRequestHeaders().getFirst("wse-api-key") == null) {
			send(exchange, 401, Map.of("error", "not authorized"));
			return;
		}
		String method = exchange.getRequestMethod();
		// "", "<id>", "<id>/bucket_proxy_token" or "<id>/bucket_proxy_token/<uptime id>"
		String[] parts = exchange.getRequestURI().getPath().substring(API_PATH.length()).split("/");
		if (parts[0].isEmpty() && method.equals("POST")) {
			JsonNode request = mapper.readTree(exchange.getRequestBody()).path("stream_target");
			String name = request.path("name").asText("");
			String region = request.path("region").asText("");
			if (name.isBlank() || region.isBlank()) {
				send(exchange, 400, Map.of("error", "stream_target needs a name and a region"));
				return;
			}
			Target target = new Target(newId(), name, region, newId());
			targets.put(target.id(), target);
			send(exchange, 201, Map.of("stream_target", toJson(target)));
			return;
		}
		Target target = targets.get(parts[0]);
		Token token = parts.length == 3 ? tokens.get(parts[2]) : null;
		if (target == null || parts.length > 1 && !parts[1].equals("bucket_proxy_token")
				|| parts.length == 3 && (token == null || !token.targetId().equals(target.id()))) {
			send(exchange, 404, Map.of("error", "not found"));
		} else if (parts.length == 1 && method.equals("GET")) {
			send(exchange, 200, Map.of("stream_target", toJson(target)));
		} else if (parts.length == 2 && method.equals("POST")) {
			send(exchange, 201, issue(target, newId(), now().plusSeconds(tokenLifetimeSeconds)));
		} else if (parts.length == 3 && method.equals("GET")) {
			if (now().isAfter(token.expiration())) {
				send(exchange, 410, Map.of("error", "token expired"));
			} else {
				// a renewal changes the secret and keeps the fixed expiry
				send(exchange, 200, issue(target, token.uptimeId(), token.expiration()));
			}
		} else if (parts.length == 3 && method.equals("DELETE")) {
			tokens.remove(token.uptimeId());
			send(exchange, 200, Map.of("deleted", token.uptimeId()));
		} else {
			send(exchange, 405, Map.of("error", "method not allowed"));
		}
	}

	private Map<String, Object> toJson(Target target) {
		String playbackUrl = baseUrl() + "/cdn/" + target.root() + "/" + target.id() + "/hls/live/playlist.m3u8";
		return Map.of("id", target.id(), "name", target.name(), "region", target.region(),
				"playback_urls", Map.of("hls", List.of(Map.of("url", playbackUrl))));
	}

	private Map<String, Object> issue(Target target, String uptimeId, LocalDateTime expiration) {
		Token token = new Token(target.id(), uptimeId, "bpt=" + newId(), expiration);
		tokens.put(uptimeId, token);
		Map<String, Object> json = new HashMap<>();
		json.put("bucket_proxy_url", baseUrl() + "/proxy/");
		json.put("region", target.region());
		json.put("bucket", "bucket-" + target.region());
		json.put("wildcard_upload_url", wildcardUploads);
		json.put("surrogate_key", target.id());
		json.put("header_prefix", HEADER_PREFIX);
		json.put("expiration", expiration.toString());
		json.put("expiration_fixed", true);
		json.put("uptime_id", uptimeId);
		json.put("root_url", target.root() + "/live/" + target.id());
		json.put("bpts", token.bpts());
		return Map.of("bucket_proxy_token", json);
	}

	/**
	 * GET presigns the path for an upload, DELETE deletes the stored object; both need a live token
	 * of the target whose root the path is under.
	 */
	private void bucketProxy(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/proxy/".length());
		String query = exchange.getRequestURI().getRawQuery();
		Set<String> params = query == null ? Set.of() : Set.of(query.split("&"));
		Token token = tokens.values().stream().filter(t -> params.contains(t.bpts())).findAny().orElse(null);
		if (token == null || now().isAfter(token.expiration()) || !path.startsWith(targets.get(token.targetId()).root() + "/")) {
			send(exchange, 403, Map.of("error", "bucket proxy token not valid"));
		} else if (exchange.getRequestMethod().equals("GET")) {
			String signature = newId();
			Upload upload = new Upload(path, wildcardUploads, now().plusSeconds(UPLOAD_URL_SECONDS));
			uploads.put(signature, upload);
			send(exchange, 200, Map.of("url", baseUrl() + "/upload/" + signature + "/" + path, "expires", upload.expires().toString()));
		} else if (exchange.getRequestMethod().equals("DELETE")) {
			send(exchange, objects.remove(path) != null ? 200 : 404, Map.of("path", path));
		} else {
			send(exchange, 405, Map.of("error", "method not allowed"));
		}
	}

	private void upload(HttpExchange exchange) throws IOException {
		String[] parts = exchange.getRequestURI().getPath().substring("/upload/".length()).split("/", 2);
		Upload upload = uploads.get(parts[0]);
		if (!exchange.getRequestMethod().equals("PUT") || upload == null || now().isAfter(upload.expires()) || parts.length < 2
				|| !(parts[1].equals(upload.path()) || upload.wildcard() && parts[1].startsWith(upload.path() + "/"))) {
			send(exchange, 403, Map.of("error", "upload URL not valid"));
			return;
		}
		Map<String, String> headers = new HashMap<>();
		exchange.getRequestHeaders().forEach((name, values) -> {
			String lowerName = name.toLowerCase();
			if (lowerName.equals("content-type") || lowerName.equals("cache-control") || lowerName.startsWith(HEADER_PREFIX)) {
				headers.put(lowerName, values.get(0));
			}
		});
		objects.put(parts[1], new StoredObject(exchange.getRequestBody().readAllBytes(), headers));
		send(exchange, 200, Map.of("stored", parts[1]));
	}

	private void serve(HttpExchange exchange) throws IOException {
		StoredObject object = objects.get(exchange.getRequestURI().getPath().substring("/cdn/".length()));
		if (object == null) {
			send(exchange, 404, Map.of("error", "not found"));
			return;
		}
		object.headers().forEach(exchange.getResponseHeaders()::set);
		exchange.sendResponseHeaders(200, object.body().length);
		exchange.getResponseBody().write(object.body());
	}
}
