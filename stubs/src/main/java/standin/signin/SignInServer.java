/*
 * Stand-in for the sign-in server that the SDK talks to (OAuth 2 / OpenID Connect with client
 * registration by OCRA), which cannot be had here. A small HTTPS server on localhost, started by
 * the example app and the tests with the key store of its certificate, that speaks what the SDK's
 * Retrofit interfaces and entities say and does the work for real: it issues random client ids,
 * secrets, codes and tokens and checks what it is sent, and it signs id_tokens (RS256) and serves
 * their key set. A small resource server beside it reads the bearer tokens it issued. Payload
 * encryption (see PayloadEncryption) is a switch, off by default.
 */
package standin.signin;

import com.google.gson.Gson;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class SignInServer {
    private static final String OCRA_SUITE = "OCRA-1:HOTP-SHA256-8:QA64-T5m";
    private static final long OCRA_TIME_STEP = 300000;

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final String appBinaryHash;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(task -> {
        final Thread thread = new Thread(task, "sign-in-server");
        thread.setDaemon(true);
        return thread;
    });
    private final ServerSocket resourceSocket;
    private volatile RSAKey signingKey;
    /** The keys that the key set lists: earlier signing keys first, then the current one. */
    private final List<JWK> publishedKeys = new CopyOnWriteArrayList<>();

    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    private final Set<String> droppedClients = ConcurrentHashMap.newKeySet();
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> fingerprintTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();

    private final Map<String, Enrollment> enrollments = new ConcurrentHashMap<>();
    private final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    private final PushKeys pushKeys;
    private final PayloadEncryption payloadEncryption;

    private volatile String authorizationError;
    private volatile boolean refuseAcknowledgements;

    /** A profile's enrollment for push authentication: the app's PGP public key once sent. */
    private static final class Enrollment {
        final Grant grant;
        volatile byte[] appPublicKey;
        volatile boolean acknowledged;

        Enrollment(final Grant grant) {
            this.grant = grant;
        }
    }

    /** A push authentication transaction and, once given, the app's answer. */
    private static final class Transaction {
        final Enrollment enrollment;
        final String token;
        volatile Map<String, Object> answer;

        Transaction(final Enrollment enrollment, final String token) {
            this.enrollment = enrollment;
            this.token = token;
        }
    }

    private static final class Client {
        final String id;
        final String secret;
        final Set<String> profiles = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

        Client(final String id, final String secret) {
            this.id = id;
            this.secret = secret;
        }
    }

    /** What a code or a token was granted for. */
    private static final class Grant {
        final Client client;
        final String profileId;
        final String scope;
        final String redirectUri;

        Grant(final Client client, final String profileId, final String scope, final String redirectUri) {
            this.client = client;
            this.profileId = profileId;
            this.scope = scope;
            this.redirectUri = redirectUri;
        }
    }

    private SignInServer(final String appBinaryHash, final KeyStore keys, final char[] password) throws IOException, GeneralSecurityException {
        this.appBinaryHash = appBinaryHash;
        // Serves the key store's certificate chain; trusts its own certificate, for the message
        // exchange's requests to itself.
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        final TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), random);
        final InetAddress localhost = InetAddress.getByName("localhost");
        rotateSigningKey();
        pushKeys = new PushKeys();
        payloadEncryption = new PayloadEncryption(appBinaryHash, tls.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(localhost, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        // Handlers run on their own threads: the message exchange runs the unwrapped request
        // against this server.
        server.setExecutor(executor);
        server.start();
        resourceSocket = tls.getServerSocketFactory().createServerSocket(0, 50, localhost);
        final Thread resources = new Thread(this::serveResources, "resource-server");
        resources.setDaemon(true);
        resources.start();
    }

    /**
     * Starts the server on a free port of localhost. appBinaryHash is the app's secret for OCRA and
     * for the validation header: the SHA-256 of the app's package, as the SDK computes it. keys
     * holds the server's private key and certificate chain, under password.
     */
    public static SignInServer start(final String appBinaryHash, final KeyStore keys, final char[] password) {
        try {
            return new SignInServer(appBinaryHash, keys, password);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            resourceSocket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The sign-in page answers the next authorization with this OAuth error, or normally when null. */
    public void failAuthorizationWith(final String error) {
        authorizationError = error;
    }

    /** Answers each enrollment's acknowledgement from now on with the invalid-request error 2001. */
    public void refuseAcknowledgements() {
        refuseAcknowledgements = true;
    }

    /** The profiles that the server holds tokens for, over all clients. */
    public Set<String> registeredProfiles() {
        final Set<String> profiles = new java.util.TreeSet<>();
        for (final Client client : clients.values()) {
            profiles.addAll(client.profiles);
        }
        return profiles;
    }

    /** The fingerprint tokens that the server holds for a profile. */
    public int fingerprintTokens(final String profileId) {
        int count = 0;
        for (final Grant grant : fingerprintTokens.values()) {
            count += profileId.equals(grant.profileId) ? 1 : 0;
        }
        return count;
    }

    /**
     * The switch for payload encryption, off by default: while on, the server answers plain
     * requests (but for the sign-in page) with error code 6000 and serves only wrapped ones.
     */
    public void requirePayloadEncryption(final boolean required) {
        payloadEncryption.require(required);
    }

    /** The requests that came wrapped in the message exchange, as "METHOD /path?query". */
    public List<String> encryptedRequests() {
        return payloadEncryption.exchanged();
    }

    /** The J-PAKE handshakes that agreed a session key. */
    public int encryptionHandshakes() {
        return payloadEncryption.handshakesDone();
    }

    /** Forgets every payload-encryption session, as when they expire on the server. */
    public void forgetEncryptionSessions() {
        payloadEncryption.forgetSessions();
    }

    /**
     * Drops every client it registered, with its profiles, as when the clients are revoked on the
     * server: their validation is answered with invalid_client from then on.
     */
    public void forgetClients() {
        droppedClients.addAll(clients.keySet());
        clients.clear();
    }

    /**
     * Signs ID tokens with a new key from now on. The key set keeps the old key in front of the new
     * one, as during a key rotation.
     */
    public void rotateSigningKey() throws GeneralSecurityException {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        final KeyPair keyPair = generator.generateKeyPair();
        signingKey = new RSAKey.Builder((RSAPublicKey) keyPair.getPublic()).privateKey((RSAPrivateKey) keyPair.getPrivate())
                .keyUse(KeyUse.SIGNATURE).keyID(token(8)).build();
        publishedKeys.add(signingKey.toPublicJWK());
    }

    /** Signs ID tokens with the current key but leaves it out of the key set. */
    public void unpublishSigningKey() {
        publishedKeys.removeIf(key -> key.getKeyID().equals(signingKey.getKeyID()));
    }

    /** The access tokens that the server has issued and not revoked. */
    public int activeAccessTokens() {
        return accessTokens.size();
    }

    private void handle(final HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getPath();
            final String method = exchange.getRequestMethod();
            if (payloadEncryption.refuses(exchange, path)) {
                sendJson(exchange, 400, Collections.singletonMap("error_code", "6000"));
            } else if ("POST".equals(method) && "/secp/v1/handshake/init".equals(path)) {
                payloadEncryption.init(exchange);
            } else if ("POST".equals(method) && "/secp/v1/handshake/finish".equals(path)) {
                payloadEncryption.finish(exchange);
            } else if ("POST".equals(method) && "/secp/v1/message-exchange".equals(path)) {
                payloadEncryption.exchange(exchange, baseUrl());
            } else if ("GET".equals(method) && "/oauth/client/challenge".equals(path)) {
                sendJson(exchange, 200, newChallenge());
            } else if ("POST".equals(method) && "/oauth/client/response".equals(path)) {
                registerClient(exchange, form(exchange));
            } else if ("POST".equals(method) && "/oauth/client/validate".equals(path)) {
                validateClient(exchange);
            } else if ("GET".equals(method) && "/oauth/authorize".equals(path)) {
                authorize(exchange, query(exchange));
            } else if ("POST".equals(method) && "/oauth/token".equals(path)) {
                token(exchange, client(exchange), form(exchange));
            } else if ("POST".equals(method) && "/oauth/revoke".equals(path)) {
                revoke(exchange, client(exchange), form(exchange));
            } else if ("POST".equals(method) && "/oauth/revoke/token".equals(path)) {
                revokeProfile(exchange, client(exchange), form(exchange));
            } else if ("POST".equals(method) && path.startsWith("/oauth/enrollment/")) {
                enrollment(exchange, path.substring("/oauth/enrollment/".length()), client(exchange), form(exchange));
            } else if ("GET".equals(method) && path.startsWith("/oauth/authenticate/transaction/") && path.endsWith("/data")) {
                transactionData(exchange, path.split("/")[4], query(exchange));
            } else if ("POST".equals(method) && path.startsWith("/oauth/authenticate/transaction/") && path.endsWith("/answer")) {
                transactionAnswer(exchange, path.split("/")[4], form(exchange));
            } else if ("GET".equals(method) && path.startsWith("/oauth/jwk/") && path.endsWith(".jwks")) {
                send(exchange, 200, "application/json", new JWKSet(publishedKeys).toString());
            } else {
                send(exchange, 404, "text/plain", "");
            }
        } catch (RuntimeException | GeneralSecurityException | JOSEException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> newChallenge() {
        final String identifier = token(16);
        final String challenge = token(16);
        challenges.put(identifier, challenge);
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("identifier", identifier);
        body.put("challenge", challenge);
        body.put("timereference", System.currentTimeMillis() / OCRA_TIME_STEP);
        return body;
    }

    /** The app answers a challenge with OCRA keyed by its binary hash; a right answer registers a new client. */
    private void registerClient(final HttpExchange exchange, final Map<String, String> form) throws IOException, GeneralSecurityException {
        final String challenge = challenges.remove(String.valueOf(form.get("identifier")));
        if (challenge == null || !ocraMatches(challenge, form.get("response"))) {
            sendJson(exchange, 400, Collections.singletonMap("code", "invalid_response"));
            return;
        }
        final Client client = new Client(token(16), token(32));
        clients.put(client.id, client);
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("client_id", client.id);
        body.put("client_secret", client.secret);
        body.put("client_secret_encryption", false);
        body.put("issuer", baseUrl());
        body.put("authorization_endpoint", baseUrl() + "/oauth/authorize");
        body.put("token_endpoint", baseUrl() + "/oauth/token");
        body.put("jwks_uri", baseUrl() + "/oauth/jwk/" + client.id + ".jwks");
        body.put("id_token_signed_response_alg", "RS256");
        body.put("response_types_supported", Collections.singletonList("code"));
        sendJson(exchange, 200, body);
    }

    /**
     * A transaction header that does not prove the app's binary hash gets
     * invalid_app_platform_or_version. Then a known client gets its configuration and the profiles
     * registered for it, a dropped one invalid_client, and an unknown one a new OCRA challenge (401).
     */
    private void validateClient(final HttpExchange exchange) throws IOException, GeneralSecurityException {
        final String time = exchange.getRequestHeaders().getFirst("X-Mirovel-App-Time");
        final String transaction = exchange.getRequestHeaders().getFirst("X-Mirovel-App-Transaction");
        if (time == null || !sha256Hex((time + appBinaryHash).getBytes(StandardCharsets.UTF_8)).equals(transaction)) {
            sendJson(exchange, 400, Collections.singletonMap("code", "invalid_app_platform_or_version"));
            return;
        }
        final Client client = client(exchange);
        final String[] credentials = basicCredentials(exchange);
        if (client == null && credentials != null && droppedClients.contains(credentials[0])) {
            sendJson(exchange, 400, Collections.singletonMap("code", "invalid_client"));
            return;
        }
        if (client == null) {
            sendJson(exchange, 401, newChallenge());
            return;
        }
        final Map<String, Object> pinPolicy = new LinkedHashMap<>();
        pinPolicy.put("name", "standard");
        pinPolicy.put("max_similar_digits", 2);
        pinPolicy.put("sequences_allowed", false);
        pinPolicy.put("black_list", Arrays.asList("91827"));
        final Map<String, Object> config = new LinkedHashMap<>();
        config.put("pin_policy", pinPolicy);
        config.put("allowed_functions", Collections.singletonList("finger_print"));
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("client_id", client.id);
        body.put("config", config);
        body.put("profiles", new ArrayList<>(client.profiles));
        sendJson(exchange, 200, body);
    }

    /** The sign-in page: a user who signs in is sent back to the app with a code and the state. */
    private void authorize(final HttpExchange exchange, final Map<String, String> query) throws IOException {
        final Client client = clients.get(String.valueOf(query.get("client_id")));
        final String redirectUri = query.get("redirect_uri");
        if (client == null || redirectUri == null || !"code".equals(query.get("response_type"))) {
            send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        final String error = authorizationError;
        authorizationError = null;
        final String parameters;
        if (error != null) {
            parameters = "error=" + error;
        } else {
            final String code = token(16);
            codes.put(code, new Grant(client, null, query.get("scope"), redirectUri));
            parameters = "code=" + code;
        }
        exchange.getResponseHeaders().set("Location", redirectUri + "?" + parameters + "&state="
                + URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8"));
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(final HttpExchange exchange, final Client client, final Map<String, String> form)
            throws IOException, JOSEException, GeneralSecurityException {
        if (client == null) {
            sendJson(exchange, 401, Collections.singletonMap("error", "invalid_client"));
            return;
        }
        final String grantType = String.valueOf(form.get("grant_type"));
        final String profileId = form.get("profile_id");
        final Grant grant;
        boolean issuesFingerprintToken = false;
        boolean refreshesFingerprintToken = false;
        if ("authorization_code".equals(grantType)) {
            final Grant code = codes.remove(String.valueOf(form.get("code")));
            if (code == null || code.client != client || !code.redirectUri.equals(form.get("redirect_uri"))
                    || profileId == null || !profileId.matches("[a-zA-Z0-9]{6}")) {
                sendJson(exchange, 400, Collections.singletonMap("error", "invalid_grant"));
                return;
            }
            grant = new Grant(client, profileId, code.scope, null);
            client.profiles.add(profileId);
        } else if ("client_credentials".equals(grantType)) {
            grant = new Grant(client, null, form.get("scope"), null);
        } else {
            // The refresh grant reads the PIN's refresh token, or with a token type hint the
            // fingerprint's; another grant type on a PIN refresh token also issues a fingerprint token.
            final boolean fingerprint = "refresh_token".equals(grantType) && form.get("token_type_hint") != null;
            final Map<String, Grant> tokens = fingerprint ? fingerprintTokens : refreshTokens;
            final Grant refreshed = tokens.get(String.valueOf(form.get("refresh_token")));
            if (refreshed == null || refreshed.client != client || !refreshed.profileId.equals(profileId)) {
                sendJson(exchange, 400, Collections.singletonMap("error", "invalid_grant"));
                return;
            }
            tokens.remove(form.get("refresh_token"));
            grant = refreshed;
            issuesFingerprintToken = !"refresh_token".equals(grantType);
            refreshesFingerprintToken = fingerprint;
        }
        final String accessToken = token(32);
        accessTokens.put(accessToken, grant);
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("token_type", "bearer");
        body.put("access_token", accessToken);
        body.put("expires_in", 3600);
        if (grant.profileId != null) {
            final String refreshToken = token(32);
            (refreshesFingerprintToken ? fingerprintTokens : refreshTokens).put(refreshToken, grant);
            body.put("refresh_token", refreshToken);
            if (issuesFingerprintToken) {
                final String fingerprintToken = token(32);
                fingerprintTokens.put(fingerprintToken, grant);
                body.put("secondary_refresh_token", fingerprintToken);
            }
            body.put("profile_id", grant.profileId);
            if (grant.scope != null && Arrays.asList(grant.scope.split(" ")).contains("openid")) {
                body.put("id_token", idToken(client, grant.profileId));
            }
        }
        sendJson(exchange, 200, body);
    }

    private String idToken(final Client client, final String profileId) throws JOSEException, GeneralSecurityException {
        final long now = System.currentTimeMillis() / 1000;
        final Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", baseUrl());
        claims.put("sub", profileId);
        claims.put("aud", client.id);
        claims.put("iat", now);
        claims.put("exp", now + 3600);
        claims.put("name", "User " + profileId);
        claims.put("email", profileId.toLowerCase() + "@example.com");
        final JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(signingKey.getKeyID()).build(),
                new Payload(gson.toJson(claims)));
        jws.sign(new RSASSASigner(signingKey.toRSAPrivateKey()));
        return jws.serialize();
    }

    private void revoke(final HttpExchange exchange, final Client client, final Map<String, String> form) throws IOException {
        if (client == null) {
            send(exchange, 401, "text/plain", "");
            return;
        }
        accessTokens.remove(String.valueOf(form.get("token")));
        send(exchange, 200, "text/plain", "");
    }

    /**
     * Without a token type every token of the profile is revoked and the profile forgotten; with
     * one (the fingerprint's), the profile's fingerprint tokens are revoked.
     */
    private void revokeProfile(final HttpExchange exchange, final Client client, final Map<String, String> form) throws IOException {
        if (client == null) {
            send(exchange, 401, "text/plain", "");
            return;
        }
        final String profileId = String.valueOf(form.get("profile_id"));
        final boolean wholeProfile = form.get("access_token_type") == null;
        if (wholeProfile) {
            client.profiles.remove(profileId);
        }
        for (final Map<String, Grant> tokens : wholeProfile ? Arrays.asList(refreshTokens, accessTokens, fingerprintTokens)
                : Collections.singletonList(fingerprintTokens)) {
            tokens.values().removeIf(grant -> grant.client == client && profileId.equals(grant.profileId));
        }
        send(exchange, 200, "text/plain", "");
    }

    /**
     * A small resource server on its own port: a token that the server issued reads whom it was
     * issued to; any other token is refused with "WWW-Authenticate: Bearer error=invalid_token"
     * (written by hand, since the JDK server would change the header name's case). "/admin" needs
     * a scope nobody gets.
     */
    private void serveResources() {
        while (!resourceSocket.isClosed()) {
            try (Socket socket = resourceSocket.accept()) {
                final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                final String[] requestLine = String.valueOf(in.readLine()).split(" ");
                String authorization = null;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.toLowerCase(java.util.Locale.US).startsWith("authorization:")) {
                        authorization = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                final Grant grant = authorization == null || !authorization.startsWith("Bearer ") ? null
                        : accessTokens.get(authorization.substring(7));
                final String status;
                final String extraHeader;
                final Map<String, Object> body = new LinkedHashMap<>();
                if (grant == null) {
                    status = "401 Unauthorized";
                    extraHeader = "WWW-Authenticate: Bearer error=\"invalid_token\"\r\n";
                    body.put("error", "invalid_token");
                } else if (requestLine.length > 1 && requestLine[1].equals("/admin")) {
                    status = "403 Forbidden";
                    extraHeader = "";
                    body.put("error", "insufficient_scope");
                } else {
                    status = "200 OK";
                    extraHeader = "";
                    body.put("client_id", grant.client.id);
                    body.put("profile_id", grant.profileId);
                }
                final byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                final OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.1 " + status + "\r\n" + extraHeader + "Content-Type: application/json\r\nContent-Length: "
                        + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // a dropped connection or the socket closed by stop()
            }
        }
    }

    /** The resource server's base URL. */
    public String resourceBaseUrl() {
        return "https://localhost:" + resourceSocket.getLocalPort();
    }

    /**
     * Mobile-authentication enrollment: "init" takes a user's access token, "publickey" the app's
     * PGP public key and answers with the server's, "acknowledge" ends it.
     */
    private void enrollment(final HttpExchange exchange, final String step, final Client client, final Map<String, String> form)
            throws IOException {
        if (client == null) {
            sendJson(exchange, 401, Collections.singletonMap("error", "2003"));
            return;
        }
        if ("init".equals(step)) {
            final Grant grant = accessTokens.get(String.valueOf(form.get("access_token")));
            if (grant == null || grant.client != client || grant.profileId == null || form.get("push_token") == null) {
                sendJson(exchange, 400, Collections.singletonMap("error", "2002"));
                return;
            }
            final String identifier = token(16);
            enrollments.put(identifier, new Enrollment(grant));
            sendJson(exchange, 200, Collections.singletonMap("identifier", identifier));
            return;
        }
        final Enrollment enrollment = enrollments.get(String.valueOf(form.get("identifier")));
        if (enrollment == null || enrollment.grant.client != client) {
            sendJson(exchange, 400, Collections.singletonMap("error", "2001"));
            return;
        }
        if ("publickey".equals(step)) {
            enrollment.appPublicKey = Base64.getUrlDecoder().decode(String.valueOf(form.get("app_public_key")));
            final Map<String, Object> body = new LinkedHashMap<>();
            body.put("identifier", form.get("identifier"));
            body.put("public_key", Base64.getUrlEncoder().withoutPadding().encodeToString(pushKeys.publicKeyRing()));
            sendJson(exchange, 200, body);
        } else if ("acknowledge".equals(step) && enrollment.appPublicKey != null && !refuseAcknowledgements) {
            enrollment.acknowledged = true;
            send(exchange, 200, "text/plain", "");
        } else {
            sendJson(exchange, 400, Collections.singletonMap("error", "2001"));
        }
    }

    /**
     * Starts a push authentication for an enrolled profile and returns what the push message
     * carries to the app: the transaction id, the message and the profile id. method is "PUSH",
     * "PUSH_WITH_PIN" or "PUSH_WITH_FINGERPRINT".
     */
    public Map<String, String> pushTransaction(final String profileId, final String message, final String method) {
        Enrollment enrolled = null;
        for (final Enrollment enrollment : enrollments.values()) {
            if (enrollment.acknowledged && profileId.equals(enrollment.grant.profileId)) {
                enrolled = enrollment;
            }
        }
        if (enrolled == null) {
            throw new IllegalStateException("profile " + profileId + " is not enrolled");
        }
        final String transactionId = token(8);
        final Transaction transaction = new Transaction(enrolled, token(16));
        transactions.put(transactionId, transaction);
        final Map<String, Object> type = new LinkedHashMap<>();
        type.put("name", "authenticate");
        type.put("method", method);
        type.put("max_allowed_attempts", 3);
        type.put("time_to_live", 300);
        final Map<String, Object> content = new LinkedHashMap<>();
        content.put("transaction_id", transactionId);
        content.put("message", message);
        content.put("profile_id", profileId);
        content.put("token", transaction.token);
        content.put("type", type);
        pendingMessages.put(transactionId, gson.toJson(content));
        final Map<String, String> push = new LinkedHashMap<>();
        push.put("og_transaction_id", transactionId);
        push.put("og_message", message);
        push.put("og_profile_id", profileId);
        return push;
    }

    private final Map<String, String> pendingMessages = new ConcurrentHashMap<>();

    /** The app answered the transaction: its decrypted answer, or null while none came. */
    public Map<String, Object> transactionAnswer(final String transactionId) {
        final Transaction transaction = transactions.get(transactionId);
        return transaction == null ? null : transaction.answer;
    }

    /** The transaction's details, encrypted for the app's key. */
    private void transactionData(final HttpExchange exchange, final String transactionId, final Map<String, String> query)
            throws IOException, GeneralSecurityException {
        final Transaction transaction = transactions.get(transactionId);
        final String content = pendingMessages.get(transactionId);
        if (transaction == null || content == null || !transaction.enrollment.grant.client.id.equals(query.get("client_id"))) {
            sendJson(exchange, 400, Collections.singletonMap("error", "2006"));
            return;
        }
        final byte[] encrypted = pushKeys.encryptFor(transaction.enrollment.appPublicKey, content.getBytes(StandardCharsets.UTF_8));
        sendJson(exchange, 200, Collections.singletonMap("data", Base64.getEncoder().encodeToString(encrypted)));
    }

    /**
     * The app's answer, encrypted for the server and signed with the app's key; the token must be
     * the transaction's, and a refresh token that comes with it the profile's: the PIN's, or with
     * a token type hint the fingerprint's.
     */
    @SuppressWarnings("unchecked")
    private void transactionAnswer(final HttpExchange exchange, final String transactionId, final Map<String, String> form)
            throws IOException, GeneralSecurityException {
        final Transaction transaction = transactions.get(transactionId);
        if (transaction == null || transaction.answer != null || form.get("data") == null) {
            sendJson(exchange, 400, Collections.singletonMap("error", "2006"));
            return;
        }
        final byte[] answer = pushKeys.decryptFrom(transaction.enrollment.appPublicKey,
                Base64.getUrlDecoder().decode(form.get("data")));
        final Map<String, Object> fields = answer == null ? null : gson.fromJson(new String(answer, StandardCharsets.UTF_8), Map.class);
        final Object refreshToken = fields == null ? null : fields.get("refresh_token");
        final Map<String, Grant> tokens = fields != null && fields.get("token_type_hint") != null ? fingerprintTokens : refreshTokens;
        final Grant grant = refreshToken == null ? null : tokens.get(String.valueOf(refreshToken));
        if (fields == null || !transaction.token.equals(fields.get("token")) || refreshToken != null
                && (grant == null || !grant.profileId.equals(transaction.enrollment.grant.profileId))) {
            sendJson(exchange, 400, Collections.singletonMap("error", "2006"));
            return;
        }
        transaction.answer = fields;
        send(exchange, 200, "text/plain", "");
    }

    /** Forgets every access token it issued, as when they expire. */
    public void expireAccessTokens() {
        accessTokens.clear();
    }

    /** The client that the request's Basic Authorization names, when its secret is right. */
    private Client client(final HttpExchange exchange) {
        final String[] credentials = basicCredentials(exchange);
        final Client client = credentials == null ? null : clients.get(credentials[0]);
        return client != null && credentials.length == 2 && client.secret.equals(credentials[1]) ? client : null;
    }

    /** The client id and secret of the request's Basic Authorization, or null without one. */
    private static String[] basicCredentials(final HttpExchange exchange) {
        final String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        return new String(Base64.getUrlDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
    }

    /** RFC 6287 for the suite the app uses: HMAC-SHA256 over the suite, the question and the time step. */
    private boolean ocraMatches(final String challenge, final String response) throws GeneralSecurityException {
        final long step = System.currentTimeMillis() / OCRA_TIME_STEP;
        for (final long time : new long[] {step, step - 1}) {
            final byte[] suite = OCRA_SUITE.getBytes(StandardCharsets.US_ASCII);
            final byte[] question = new byte[128];
            final byte[] questionValue = hexToBytes(challenge);
            System.arraycopy(questionValue, 0, question, 0, questionValue.length);
            final ByteBuffer message = ByteBuffer.allocate(suite.length + 1 + 128 + 8);
            message.put(suite).put((byte) 0).put(question).putLong(time);
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appBinaryHash.getBytes(StandardCharsets.UTF_8), "RAW"));
            final byte[] hash = mac.doFinal(message.array());
            final int offset = hash[hash.length - 1] & 0xf;
            final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                    | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
            if (String.format("%08d", binary % 100000000).equals(response)) {
                return true;
            }
        }
        return false;
    }

    private static byte[] hexToBytes(final String hex) {
        final byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String sha256Hex(final byte[] data) throws GeneralSecurityException {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A random value as hex, so that the app can read every token as hex. */
    private String token(final int bytes) {
        final byte[] value = new byte[bytes];
        random.nextBytes(value);
        final StringBuilder hex = new StringBuilder();
        for (final byte b : value) {
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, String> query(final HttpExchange exchange) throws IOException {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(final HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(final String encoded) throws IOException {
        final Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (final String pair : encoded.split("&")) {
            final int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return values;
    }

    private void sendJson(final HttpExchange exchange, final int status, final Object body) throws IOException {
        send(exchange, status, "application/json", gson.toJson(body));
    }

    static void send(final HttpExchange exchange, final int status, final String type, final String body) throws IOException {
        final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
