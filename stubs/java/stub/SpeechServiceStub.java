/*
 * Stand-in for the speech service and its token (sign-in) server, which can't be had here.
 * It is not the real service: it issues random tokens for the one key/secret pair it is given,
 * checks them on /auth, /down and /up, streams framed messages on /down and answers the frames
 * it reads on /up from what it has received (packets and bytes per call and role).
 * Tests start it in-process on a free port; main serves on a given port for the example.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SpeechServiceStub {

    private static final int MAGIC = -860159709;
    private static final int HEADER_LENGTH = 48;
    private static final long TOKEN_LIFETIME_SECONDS = 2592000L;
    /** queued for an sdkId after its speech_sdk_stop: ends that sdkId's download streams */
    private static final String END_OF_STREAM = "";

    private final String appKey;
    private final String appSecret;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, BlockingQueue<String>> outbox = new ConcurrentHashMap<>();
    /** callId -> roleId -> {packets, bytes} */
    private final Map<String, Map<Integer, long[]>> totals = new ConcurrentHashMap<>();
    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> new Thread(r, "speech-stub"));
    private final HttpServer server;

    public SpeechServiceStub(int port, String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** args: port [conf file holding app.appKey and app.appSecret, default conf/sdk.properties] */
    public static void main(String[] args) throws IOException {
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(args.length > 1 ? args[1] : "conf/sdk.properties")) {
            conf.load(in);
        }
        new SpeechServiceStub(Integer.parseInt(args[0]), conf.getProperty("app.appKey"), conf.getProperty("app.appSecret"));
        System.out.println("speech service stand-in listening on 127.0.0.1:" + args[0]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean tokenKnown = tokens.contains(String.valueOf(query.get("access_token")));
            if (path.endsWith("/token")) {
                token(exchange, query);
            } else if (path.endsWith("/auth")) {
                reply(exchange, 200, tokenKnown ? "{\"status\":0}" : "{\"status\":1,\"msg\":\"unknown access_token\"}");
            } else if (!tokenKnown) {
                reply(exchange, 401, "{\"status\":1,\"msg\":\"unknown access_token\"}");
            } else if (path.endsWith("/down")) {
                down(exchange);
            } else if (path.endsWith("/up")) {
                up(exchange);
            } else {
                reply(exchange, 404, "{\"status\":1,\"msg\":\"no such path\"}");
            }
        } catch (IOException | RuntimeException e) {
            // the client went away or sent a broken package: this exchange ends here
        } finally {
            exchange.close();
        }
    }

    private void token(HttpExchange exchange, Map<String, String> query) throws IOException {
        if (!"client_credentials".equals(query.get("grant_type")) || !appKey.equals(query.get("client_id"))
                || !appSecret.equals(query.get("client_secret"))) {
            reply(exchange, 401, "{\"error\":\"invalid_client\",\"error_description\":\"unknown client id or secret\"}");
            return;
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getEncoder().encodeToString(bytes);
        tokens.add(token);
        reply(exchange, 200, message().put("access_token", token).put("expires_in", TOKEN_LIFETIME_SECONDS).toString());
    }

    private void down(HttpExchange exchange) throws IOException {
        JsonNode info = mapper.readTree(exchange.getRequestBody());
        BlockingQueue<String> queue = queue(info.path("sdkId").asText());
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String next = heartbeat();
        while (next != END_OF_STREAM) {
            writeFrame(out, next);
            try {
                next = queue.poll(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (next == null) {
                next = heartbeat();
            }
        }
        // let the other download streams of this sdkId end too
        queue.offer(END_OF_STREAM);
    }

    private void up(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        int packages = 0;
        byte[] header = new byte[HEADER_LENGTH];
        while (readHeader(in, header)) {
            ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            if (fields.getInt(0) != MAGIC) {
                reply(exchange, 400, "{\"status\":1,\"msg\":\"magic num is not equal\"}");
                return;
            }
            byte[] json = new byte[fields.getInt(40)];
            in.readFully(json);
            in.readFully(new byte[fields.getInt(44)]);
            answer(mapper.readTree(json), fields.getInt(44));
            packages++;
        }
        reply(exchange, 200, message().put("status", 0).put("packages", packages).toString());
    }

    private void answer(JsonNode pkg, int binaryLength) {
        String name = pkg.path("name").asText();
        String callId = pkg.path("callId").asText();
        BlockingQueue<String> queue = queue(pkg.path("sdkId").asText());
        if ("speech_start".equals(name)) {
            queue.offer(message().put("name", "speech_start_ack").put("callId", callId).toString());
        } else if ("speech_heartbeat".equals(name)) {
            queue.offer(message().put("name", "speech_heartbeat_ack").put("originLogId", pkg.path("logid").asText()).toString());
        } else if ("speech_doing".equals(name)) {
            int roleId = pkg.path("roleId").asInt();
            long[] sums = totals.computeIfAbsent(callId, k -> new ConcurrentHashMap<>()).computeIfAbsent(roleId, k -> new long[2]);
            ObjectNode knowledge = message().put("name", "knowledge_content").put("callId", callId).put("roleId", roleId)
                    .put("seqId", pkg.path("seqId").asLong());
            synchronized (sums) {
                sums[0]++;
                sums[1] += binaryLength;
                knowledge.put("packets", sums[0]).put("bytes", sums[1]);
            }
            queue.offer(knowledge.toString());
        } else if ("speech_end".equals(name)) {
            long packets = 0;
            long bytes = 0;
            Map<Integer, long[]> roles = totals.remove(callId);
            if (roles != null) {
                for (long[] sums : roles.values()) {
                    packets += sums[0];
                    bytes += sums[1];
                }
            }
            queue.offer(message().put("name", "speech_end_ack").put("callId", callId).put("packets", packets)
                    .put("bytes", bytes).toString());
        } else if ("speech_sdk_stop".equals(name)) {
            queue.offer(END_OF_STREAM);
        }
    }

    private BlockingQueue<String> queue(String sdkId) {
        return outbox.computeIfAbsent(sdkId, k -> new LinkedBlockingQueue<>());
    }

    private ObjectNode message() {
        return mapper.createObjectNode();
    }

    private String heartbeat() {
        return message().put("name", "heartbeat").put("ts", System.currentTimeMillis()).toString();
    }

    /** false at a clean end of the body, before the first byte of a header */
    private static boolean readHeader(DataInputStream in, byte[] header) throws IOException {
        int first = in.read();
        if (first < 0) {
            return false;
        }
        header[0] = (byte) first;
        in.readFully(header, 1, header.length - 1);
        return true;
    }

    private static void writeFrame(OutputStream out, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        ByteBuffer frame = ByteBuffer.allocate(HEADER_LENGTH + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(MAGIC).putInt(1).position(40);
        frame.putInt(body.length).putInt(0).put(body);
        out.write(frame.array());
        out.flush();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return params;
    }
}
