package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in server, for runs on this machine: it plays the SDK's API server, S3, and (plainly) the
 * Facebook, Twitter and Google sign-in services, on port 443 under their host names (a hosts file
 * maps them here; its key store is the run's trust store). It keeps accounts, tokens and uploads
 * in memory and checks what it is sent. It is not any of those services.
 */
public class StandInServer {
    private static StandInServer instance;

    /** When set, the STS endpoint refuses to issue upload credentials. */
    public volatile boolean refuseCredentials;
    /**
     * Faults on the way: the next request whose address holds a key gets that status instead,
     * with an empty body, and is not acted on.
     */
    public final Map<String, Integer> failOnce = new ConcurrentHashMap<String, Integer>();

    static final class Account {
        String username, email, password;
        final List<String> videos = new ArrayList<String>();
        boolean resetRequested;
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<String, Account>();
    private final Map<String, Account> userTokens = new ConcurrentHashMap<String, Account>();
    private final List<String> unclaimedVideos = new ArrayList<String>();
    private final Map<String, String> stsSecrets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> stsTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> videos = new ConcurrentHashMap<String, String>();
    /** Stored S3 objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Map<Integer, byte[]>> multipart = new ConcurrentHashMap<String, Map<Integer, byte[]>>();
    /** Sign-in codes, verifiers and tokens handed out, each with its account name. */
    private final Map<String, String> grants = new ConcurrentHashMap<String, String>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();

    public static synchronized StandInServer start() throws Exception {
        if (instance == null) {
            instance = new StandInServer();
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            ssl.createSSLEngine();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.createContext("/", instance::handle);
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        return instance;
    }

    public static StandInServer get() {
        return instance;
    }

    private static final class Reply {
        int status = 200;
        String body = "";
        final Map<String, String> headers = new HashMap<String, String>();

        Reply json(String json) {
            body = json;
            headers.put("Content-Type", "application/json");
            return this;
        }

        Reply error(String code) {
            return json("{\"error_code\":\"" + code + "\"}");
        }

        Reply status(int status) {
            this.status = status;
            return this;
        }

        Reply redirect(String location) {
            headers.put("Location", location);
            return status(302);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            Integer fault = null;
            for (String key : failOnce.keySet()) {
                if (fault == null && (host + exchange.getRequestURI()).contains(key)) fault = failOnce.remove(key);
            }
            if (fault != null) {
                reply = new Reply().status(fault);
            } else if (host.endsWith(".s3.amazonaws.com")) {
                reply = s3(exchange, host.substring(0, host.indexOf('.')), path.substring(1), body);
            } else if (host.equals("www.uploadservice.example")) {
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                if (contentType != null && contentType.startsWith("application/json")) {
                    params.putAll(json(new String(body, StandardCharsets.UTF_8)));
                } else {
                    params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                }
                reply = api(path.replaceAll("^/api/|/$", ""), params);
            } else {
                params.putAll(form(new String(body, StandardCharsets.UTF_8)));
                params.putAll(oauthHeader(exchange.getRequestHeaders().getFirst("Authorization")));
                reply = signIn(host + path, params);
            }
        } catch (Exception e) {
            reply = new Reply().status(500);
            reply.body = String.valueOf(e);
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- the API server ----

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private String profileJson(Account account, String token, boolean unclaimed) {
        return "{\"email\":" + quote(account.email) + ",\"username\":" + quote(account.username)
                + ",\"user_token\":" + quote(token) + ",\"has_unclaimed_videos\":" + unclaimed + "}";
    }

    private Account find(String usernameOrEmail) {
        for (Account account : accounts.values()) {
            if (account.username.equalsIgnoreCase(usernameOrEmail) || account.email.equalsIgnoreCase(usernameOrEmail)) {
                return account;
            }
        }
        return null;
    }

    private String usernameError(String username) {
        if (username.length() < 5) return "100";
        if (username.length() > 15) return "101";
        if (!username.matches("[A-Za-z0-9_]+")) return "102";
        return find(username) != null ? "103" : null;
    }

    private static String passwordError(String password) {
        return password.length() < 6 ? "110" : password.length() > 30 ? "111" : null;
    }

    private String emailError(String email) {
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "120";
        if (email.length() > 75) return "121";
        return find(email) != null ? "122" : null;
    }

    private String issueToken(Account account) {
        String token = UUID.randomUUID().toString();
        userTokens.put(token, account);
        return token;
    }

    private Reply api(String endpoint, Map<String, String> p) {
        Reply reply = new Reply();
        String developerKey = p.get("developer_key");
        if (!endpoint.equals("auth/sts") && (developerKey == null || developerKey.isEmpty())) {
            return reply.status(403);
        }
        Account user = p.containsKey("user_token") ? userTokens.get(p.get("user_token")) : null;
        String error;
        switch (endpoint) {
            case "validateUsernameUser":
                error = usernameError(p.get("username"));
                return error != null ? reply.error(error) : reply.json("{\"valid\":true}");
            case "validateEmailUser":
                error = emailError(p.get("email"));
                return error != null ? reply.error(error) : reply.json("{\"valid\":true}");
            case "createUser": {
                error = usernameError(p.get("username"));
                if (error == null) error = passwordError(p.get("password"));
                if (error == null) error = emailError(p.get("email"));
                if (error != null) return reply.error(error);
                Account account = new Account();
                account.username = p.get("username");
                account.email = p.get("email");
                account.password = p.get("password");
                accounts.put(account.username, account);
                return reply.json(profileJson(account, issueToken(account), claimVideos(account)));
            }
            case "loginUser": {
                Account account = find(p.get("email_or_username"));
                if (account == null) return reply.error("130");
                if (!account.password.equals(p.get("password"))) return reply.error("131");
                return reply.json(profileJson(account, issueToken(account), claimVideos(account)));
            }
            case "resetPasswordUser": {
                Account account = find(p.get("email_or_username"));
                if (account == null) return reply.error("140");
                if (account.resetRequested) return reply.error("142");
                account.resetRequested = true;
                return reply.json("{\"success\":true}");
            }
            case "logoutUser":
                if (user == null) return reply.status(401);
                userTokens.remove(p.get("user_token"));
                return reply.json("{\"success\":true}");
            case "changePasswordUser":
            case "changeEmailUser": {
                if (user == null) return reply.status(401);
                if (!user.password.equals(p.get("password"))) return reply.error("112");
                if (endpoint.equals("changePasswordUser")) {
                    error = passwordError(p.get("new_password"));
                    if (error != null) return reply.error(error);
                    user.password = p.get("new_password");
                    return reply.json("{\"success\":true}");
                }
                error = emailError(p.get("new_email"));
                if (error != null) return reply.error(error);
                user.email = p.get("new_email");
                return reply.json("{\"success\":true,\"email\":" + quote(user.email) + "}");
            }
            case "uploadParamsVideo": {
                String videoId = UUID.randomUUID().toString().replace("-", "");
                Map<String, String> videoParams = json(p.get("video_params"));
                videos.put(videoId, "uploading");
                synchronized (unclaimedVideos) {
                    if (user != null) user.videos.add(videoId);
                    else unclaimedVideos.add(videoId);
                }
                return reply.json("{\"added_at\":" + quote(String.valueOf(System.currentTimeMillis()))
                        + ",\"app_id\":" + quote(developerKey) + ",\"video_id\":" + quote(videoId)
                        + ",\"video_bucket_name\":\"norratia-videos\",\"thumbnail_bucket_name\":\"norratia-thumbnails\""
                        + ",\"thumbnail_url\":" + quote("https://norratia-thumbnails.s3.amazonaws.com/" + videoId + "-thumbnail")
                        + ",\"title\":" + quote(videoParams.getOrDefault("title", "")) + ",\"video_url\":"
                        + quote("https://www.uploadservice.example/api/watch/?video_id=" + videoId)
                        + ",\"app_name\":\"DanceCandy3D\"}");
            }
            case "auth/sts": {
                if (refuseCredentials) return reply.status(403);
                String accessKey = "AK" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                stsSecrets.put(accessKey, UUID.randomUUID().toString());
                stsTokens.put(accessKey, UUID.randomUUID().toString());
                return reply.json("{\"access_key\":" + quote(accessKey) + ",\"secret_key\":" + quote(stsSecrets.get(accessKey))
                        + ",\"session_token\":" + quote(stsTokens.get(accessKey)) + "}");
            }
            case "uploadCompletedVideo": {
                String videoId = p.get("video_id");
                if (!objects.containsKey(p.get("video_bucket_name") + "/" + videoId)
                        || !objects.containsKey(p.get("thumbnail_bucket_name") + "/" + videoId + "-thumbnail")) {
                    return reply.status(400);
                }
                String youtube = p.get("access_token");
                videos.put(videoId, youtube != null && accessTokens.containsKey(youtube) ? "shared to YouTube" : "uploaded");
                return reply.json("{\"success\":true}");
            }
            default:
                return reply.status(404);
        }
    }

    private boolean claimVideos(Account account) {
        synchronized (unclaimedVideos) {
            boolean any = !unclaimedVideos.isEmpty();
            account.videos.addAll(unclaimedVideos);
            unclaimedVideos.clear();
            return any;
        }
    }

    /** The state of an uploaded video: uploading, uploaded or shared to YouTube. */
    public String videoState(String videoId) {
        return videos.get(videoId);
    }

    // ---- S3 ----

    private Reply s3(HttpExchange exchange, String bucket, String key, byte[] body) throws Exception {
        Reply reply = new Reply();
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = form(query);
        Matcher auth = Pattern.compile("AWS (\\w+):(.+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        String token = exchange.getRequestHeaders().getFirst("x-amz-security-token");
        if (!auth.matches() || !stsSecrets.containsKey(auth.group(1)) || !stsTokens.get(auth.group(1)).equals(token)) {
            // Refusals here carry only a status and an empty body, whereas S3 answers errors with
            // an XML error document that names an error code.
            return reply.status(403);
        }
        // The Content-MD5 slot of the string to sign is always left empty here, whereas S3's
        // signature covers the request's Content-MD5 header when one is sent.
        String toSign = method + "\n\n" + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                + exchange.getRequestHeaders().getFirst("Date") + "\nx-amz-security-token:" + token + "\n/" + bucket + "/" + key
                + (query != null ? "?" + query : "");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(stsSecrets.get(auth.group(1)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        if (!Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8))).equals(auth.group(2))) {
            return reply.status(403);
        }
        String object = bucket + "/" + key;
        if (method.equals("POST") && params.containsKey("uploads")) {
            String uploadId = UUID.randomUUID().toString();
            multipart.put(uploadId, new ConcurrentHashMap<Integer, byte[]>());
            reply.body = "<InitiateMultipartUploadResult><Bucket>" + bucket + "</Bucket><Key>" + key
                    + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>";
        } else if (method.equals("PUT") && params.containsKey("partNumber")) {
            Map<Integer, byte[]> parts = multipart.get(params.get("uploadId"));
            if (parts == null) return reply.status(404);
            parts.put(Integer.parseInt(params.get("partNumber")), body);
            reply.headers.put("ETag", etag(body));
        } else if (method.equals("POST") && params.containsKey("uploadId")) {
            Map<Integer, byte[]> parts = multipart.remove(params.get("uploadId"));
            if (parts == null) return reply.status(404);
            ByteArrayOutputStream whole = new ByteArrayOutputStream();
            Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>\\s*<ETag>(.*?)</ETag>")
                    .matcher(new String(body, StandardCharsets.UTF_8));
            // Listed parts must be numbered 1, 2, 3 and so on without gaps, or the request fails
            // with 400, whereas S3 accepts any ascending part numbers (for example 1 and 3).
            for (int number = 1; part.find(); number++) {
                byte[] bytes = parts.get(Integer.parseInt(part.group(1)));
                if (Integer.parseInt(part.group(1)) != number || bytes == null || !etag(bytes).equals(part.group(2))) {
                    return reply.status(400);
                }
                whole.write(bytes);
            }
            objects.put(object, whole.toByteArray());
            // The ETag of the assembled object is the plain MD5 of all its bytes, whereas S3 gives
            // a completed multipart object an ETag made from the parts' digests with a "-" and the
            // part count appended.
            reply.body = "<CompleteMultipartUploadResult><Key>" + key + "</Key><ETag>" + etag(whole.toByteArray())
                    + "</ETag></CompleteMultipartUploadResult>";
        } else if (method.equals("PUT")) {
            objects.put(object, body);
            reply.headers.put("ETag", etag(body));
        } else {
            // GET and every other unhandled request get 405, so stored objects can be read only
            // through the public objects map, whereas S3 serves GET on an object.
            return reply.status(405);
        }
        return reply;
    }

    private static String etag(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }

    // ---- sign-in services (plain stand-ins) ----

    private String grant(String accountName) {
        String code = UUID.randomUUID().toString().replace("-", "");
        grants.put(code, accountName == null ? "player" : accountName);
        return code;
    }

    /** The authorisation pages stand for a player signed in at the provider: "user" names them. */
    private Reply signIn(String endpoint, Map<String, String> p) {
        Reply reply = new Reply();
        switch (endpoint) {
            case "www.facebook.com/dialog/oauth":
            case "accounts.google.com/o/oauth2/auth":
                return reply.redirect(p.get("redirect_uri") + "?code=" + grant(p.get("user")));
            case "graph.facebook.com/oauth/access_token":
            case "accounts.google.com/o/oauth2/token": {
                String name = grants.remove(String.valueOf(p.get("code")));
                // Any client_secret value is accepted and client_id and redirect_uri are not
                // compared, whereas Facebook and Google check the app's credentials before
                // exchanging a code.
                if (name == null || p.get("client_secret") == null) return reply.status(400);
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, name);
                if (endpoint.startsWith("graph")) {
                    reply.body = "access_token=" + token + "&expires=5183999";
                    return reply;
                }
                return reply.json("{\"access_token\":" + quote(token) + ",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            }
            case "graph.facebook.com/me":
            case "www.googleapis.com/oauth2/v1/userinfo": {
                String name = accessTokens.get(String.valueOf(p.get("access_token")));
                // The token is read only from an access_token parameter, so a Bearer Authorization
                // header is ignored, unlike Google; the reply holds only a name, where Facebook
                // also returns the id.
                return name == null ? reply.status(401) : reply.json("{\"name\":" + quote(name) + "}");
            }
            case "api.twitter.com/oauth/request_token": {
                String requestToken = UUID.randomUUID().toString();
                // No OAuth 1.0a signature is verified on any Twitter endpoint here, and the token
                // secrets it hands out are random and never checked, whereas Twitter rejects badly
                // signed requests.
                requestTokens.put(requestToken, p.get("oauth_callback"));
                reply.body = "oauth_token=" + requestToken + "&oauth_token_secret=" + UUID.randomUUID()
                        + "&oauth_callback_confirmed=true";
                return reply;
            }
            case "api.twitter.com/oauth/authorize": {
                String callback = requestTokens.get(String.valueOf(p.get("oauth_token")));
                if (callback == null) return reply.status(401);
                String verifier = grant(p.get("user"));
                grants.put(p.get("oauth_token") + "/" + verifier, grants.remove(verifier));
                return reply.redirect(callback + "?oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + verifier);
            }
            case "api.twitter.com/oauth/access_token": {
                String name = grants.remove(p.get("oauth_token") + "/" + p.get("oauth_verifier"));
                if (name == null) return reply.status(401);
                requestTokens.remove(p.get("oauth_token"));
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, name);
                reply.body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID();
                return reply;
            }
            case "api.twitter.com/1.1/account/verify_credentials.json": {
                String name = accessTokens.get(String.valueOf(p.get("oauth_token")));
                // Only screen_name is returned, whereas Twitter answers with a full user object.
                return name == null ? reply.status(401) : reply.json("{\"screen_name\":" + quote(name) + "}");
            }
            default:
                return reply.status(404);
        }
    }

    // ---- parsing ----

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static Map<String, String> oauthHeader(String header) {
        Map<String, String> map = new HashMap<String, String>();
        if (header != null && header.startsWith("OAuth ")) {
            Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
            while (m.find()) map.put(m.group(1), decode(m.group(2)));
        }
        return map;
    }

    /** The members of a JSON object, each as text (nested objects stay JSON). */
    static Map<String, String> json(String text) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(text);
            for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.isNull(key) ? null : object.get(key).toString());
            }
        } catch (Exception e) {
            // not JSON: no members
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
