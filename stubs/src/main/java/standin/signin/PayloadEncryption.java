/*
 * Part of the stand-in sign-in server (see SignInServer): its side of payload encryption. It
 * agrees a session key with the app by J-PAKE (Bouncy Castle's JPAKEParticipant, keyed with the
 * app's binary hash), and for the message exchange it decrypts the wrapped request (AES-GCM with
 * the PBKDF2 key of the session), runs it against the server itself and encrypts the answer.
 */
package standin.signin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.agreement.jpake.JPAKEParticipant;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound1Payload;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound2Payload;
import org.bouncycastle.crypto.agreement.jpake.JPAKERound3Payload;

final class PayloadEncryption {
    static final String INNER_HEADER = "X-Standin-Decrypted";
    private static final String PARTICIPANT_ID = "sign-in-server";

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String password;
    private final String innerSecret;
    private final SSLSocketFactory tls;
    private final Map<String, JPAKEParticipant> handshakes = new ConcurrentHashMap<>();
    private final Map<String, String> sessionKeys = new ConcurrentHashMap<>();
    private final List<String> exchanged = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean required;
    private volatile int handshakesDone;

    PayloadEncryption(final String password, final SSLSocketFactory tls) {
        this.password = password;
        this.tls = tls;
        final byte[] secret = new byte[16];
        random.nextBytes(secret);
        this.innerSecret = new BigInteger(1, secret).toString(16);
    }

    void require(final boolean required) {
        this.required = required;
    }

    /** A plain request that the server refuses, with error code 6000, while encryption is required. */
    boolean refuses(final HttpExchange exchange, final String path) {
        return required && !path.startsWith("/secp/") && !"/oauth/authorize".equals(path)
                && !innerSecret.equals(exchange.getRequestHeaders().getFirst(INNER_HEADER));
    }

    List<String> exchanged() {
        return new ArrayList<>(exchanged);
    }

    int handshakesDone() {
        return handshakesDone;
    }

    void forgetSessions() {
        sessionKeys.clear();
    }

    /** Round one: the server's round-one payload for the app's; 409 when the session id is taken. */
    void init(final HttpExchange exchange) throws IOException {
        final JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        final String sessionId = request.get("session_id").getAsString();
        final JsonObject payload = request.getAsJsonObject("payload");
        if (handshakes.containsKey(sessionId) || sessionKeys.containsKey(sessionId)) {
            SignInServer.send(exchange, 409, "application/json", "{}");
            return;
        }
        final JPAKEParticipant server = new JPAKEParticipant(PARTICIPANT_ID, password.toCharArray());
        final JPAKERound1Payload own = server.createRound1PayloadToSend();
        try {
            server.validateRound1PayloadReceived(new JPAKERound1Payload(payload.get("participant_id").getAsString(),
                    payload.get("random_1").getAsBigInteger(), payload.get("random_2").getAsBigInteger(),
                    numbers(payload.getAsJsonArray("proof_random_1")), numbers(payload.getAsJsonArray("proof_random_2"))));
        } catch (CryptoException e) {
            SignInServer.send(exchange, 400, "application/json", "{}");
            return;
        }
        handshakes.put(sessionId, server);
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("participant_id", PARTICIPANT_ID);
        answer.put("random_1", own.getGx1());
        answer.put("random_2", own.getGx2());
        answer.put("proof_random_1", own.getKnowledgeProofForX1());
        answer.put("proof_random_2", own.getKnowledgeProofForX2());
        SignInServer.send(exchange, 200, "application/json", gson.toJson(answer));
    }

    /**
     * Round two: the app's round-two payload validated; the answer is the server's round two and
     * the MAC tag over the keying material, whose decimal digits become the session key. 410 when
     * no handshake was started under the session id.
     */
    void finish(final HttpExchange exchange) throws IOException {
        final JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        final String sessionId = request.get("session_id").getAsString();
        final JsonObject payload = request.getAsJsonObject("payload");
        final JPAKEParticipant server = handshakes.remove(sessionId);
        if (server == null) {
            SignInServer.send(exchange, 410, "application/json", "{}");
            return;
        }
        final JPAKERound2Payload own = server.createRound2PayloadToSend();
        final BigInteger keyingMaterial;
        final JPAKERound3Payload macTag;
        try {
            server.validateRound2PayloadReceived(new JPAKERound2Payload(payload.get("participant_id").getAsString(),
                    payload.get("random").getAsBigInteger(), numbers(payload.getAsJsonArray("proof"))));
            keyingMaterial = server.calculateKeyingMaterial();
            macTag = server.createRound3PayloadToSend(keyingMaterial);
        } catch (CryptoException e) {
            SignInServer.send(exchange, 400, "application/json", "{}");
            return;
        }
        sessionKeys.put(sessionId, keyingMaterial.toString());
        handshakesDone++;
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("participant_id", PARTICIPANT_ID);
        answer.put("random", own.getA());
        answer.put("proof", own.getKnowledgeProofForX2s());
        answer.put("mac_tag", macTag.getMacTag());
        SignInServer.send(exchange, 200, "application/json", gson.toJson(answer));
    }

    /**
     * The wrapped request: the session is the one whose id a header carries (410 when none is
     * known), the IV the header value that decrypts the body. The request runs against the server
     * and its answer goes back encrypted, its IV under the same header name.
     */
    void exchange(final HttpExchange exchange, final String baseUrl) throws IOException, GeneralSecurityException {
        final byte[] body = exchange.getRequestBody().readAllBytes();
        String sessionId = null;
        for (final List<String> values : exchange.getRequestHeaders().values()) {
            if (sessionKeys.containsKey(values.get(0))) {
                sessionId = values.get(0);
                break;
            }
        }
        if (sessionId == null) {
            SignInServer.send(exchange, 410, "application/json", "{}");
            return;
        }
        final SecretKeySpec key = key(sessionKeys.get(sessionId), sessionId);
        String ivHeader = null;
        byte[] plain = null;
        for (final Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            try {
                final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, Base64.getDecoder().decode(header.getValue().get(0))));
                plain = cipher.doFinal(body);
                ivHeader = header.getKey();
                break;
            } catch (IllegalArgumentException | GeneralSecurityException e) {
                // not the IV
            }
        }
        if (plain == null) {
            SignInServer.send(exchange, 400, "application/json", "{}");
            return;
        }
        final Map<String, Object> answer = forward(JsonParser.parseString(new String(plain, StandardCharsets.UTF_8)).getAsJsonObject(), baseUrl);
        final byte[] iv = new byte[12];
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        final byte[] encrypted = cipher.doFinal(gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set(ivHeader, Base64.getEncoder().encodeToString(iv));
        exchange.getResponseHeaders().set("Content-Type", "application/encrypted");
        exchange.sendResponseHeaders(200, encrypted.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(encrypted);
        }
    }

    /** Runs the unwrapped request against the server and gives its status, content type and body. */
    private Map<String, Object> forward(final JsonObject request, final String baseUrl) throws IOException {
        final String method = request.get("method").getAsString();
        final String uri = request.get("uri").getAsString();
        exchanged.add(method + " " + uri);
        final HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl + uri).openConnection();
        connection.setSSLSocketFactory(tls);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (final Map.Entry<String, JsonElement> header : request.getAsJsonObject("headers").entrySet()) {
            if (!header.getKey().equalsIgnoreCase("Content-Length") && !header.getKey().equalsIgnoreCase("Host")) {
                connection.setRequestProperty(header.getKey(), header.getValue().getAsString());
            }
        }
        connection.setRequestProperty(INNER_HEADER, innerSecret);
        final byte[] body = Base64.getDecoder().decode(request.get("body").getAsString());
        if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        final int status = connection.getResponseCode();
        final InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        final Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("headers", Collections.singletonMap("Content-Type", String.valueOf(connection.getContentType())));
        answer.put("body", Base64.getEncoder().encodeToString(in == null ? new byte[0] : in.readAllBytes()));
        connection.disconnect();
        return answer;
    }

    private static SecretKeySpec key(final String sessionKey, final String sessionId) throws GeneralSecurityException {
        final PBEKeySpec spec = new PBEKeySpec(sessionKey.toCharArray(), sessionId.getBytes(StandardCharsets.UTF_8), 100, 128);
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), "AES");
    }

    private static BigInteger[] numbers(final JsonArray array) {
        final BigInteger[] numbers = new BigInteger[array.size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = array.get(i).getAsBigInteger();
        }
        return numbers;
    }
}
