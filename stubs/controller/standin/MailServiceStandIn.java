// Stand-in for the mail service of the app's default e-mail account, used by the tests. It is not part
// of the app. It answers the JSON form of ChamberEmailRequest {mac_address, subject, body, recipients}
// with ChamberEmailResponse {success, message_id, tier_failed, validation, rate_limit, error, timestamp}:
// the request is checked (a controller MAC address, a subject, a body, recipient addresses, no refused
// words), counted against the chamber's hourly and daily limits, and the mail is delivered over plain
// SMTP to the local SMTP server given at construction.
// Alone (android-all, android-mail and android-activation on the class path):
//   java standin.MailServiceStandIn <port> <smtpPort>
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailServiceStandIn {
    private static final long HOUR = 3600_000L;
    private static final long DAY = 24 * HOUR;

    public int hourlyLimit = 10;
    public int dailyLimit = 50;
    /** Words the content check refuses (lower case). */
    public final Set<String> refusedWords = new LinkedHashSet<>();

    private final int requestedPort;
    private final int smtpPort;
    private final Map<String, List<Long>> sent = new HashMap<>();
    private HttpServer server;

    public MailServiceStandIn(int port, int smtpPort) {
        this.requestedPort = port;
        this.smtpPort = smtpPort;
    }

    public static void main(String[] args) throws IOException {
        MailServiceStandIn service = new MailServiceStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        service.start();
        System.out.println("MailServiceStandIn listening on " + service.getUrl());
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The address the app is given as its mail service setting. */
    public synchronized String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        JSONObject reply;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                reply = failure("request", "Only POST is answered.");
            } else {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = answer(request);
                code = reply.getBoolean("success") ? 200 : "rate_limit".equals(reply.optString("tier_failed")) ? 429
                        : "delivery".equals(reply.optString("tier_failed")) ? 502 : 400;
            }
        } catch (JSONException e) {
            code = 400;
            reply = failure("request", "The request is not JSON: " + e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    synchronized JSONObject answer(JSONObject request) throws JSONException {
        String mac = request.optString("mac_address", "").toUpperCase(Locale.ROOT);
        String subject = request.optString("subject", "");
        String body = request.optString("body", "");
        JSONArray to = request.optJSONArray("recipients");
        if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            return failure("validation", "mac_address is missing or malformed.");
        }
        if (subject.trim().isEmpty() || body.trim().isEmpty()) {
            return failure("validation", "subject and body are required.");
        }
        if (to == null || to.length() == 0) {
            return failure("validation", "recipients are required.");
        }
        List<InternetAddress> recipients = new ArrayList<>();
        for (int i = 0; i < to.length(); i++) {
            try {
                recipients.add(new InternetAddress(to.getString(i), true));
            } catch (MessagingException e) {
                return failure("validation", "Not an e-mail address: " + to.getString(i));
            }
        }
        JSONArray matched = new JSONArray();
        String text = (subject + " " + body).toLowerCase(Locale.ROOT);
        for (String word : refusedWords) {
            if (text.contains(word)) {
                matched.put(word);
            }
        }
        JSONObject validation = new JSONObject().put("matched_keywords", matched).put("warnings", new JSONArray());
        if (matched.length() > 0) {
            return failure("validation", "The content was refused.").put("validation", validation);
        }

        long now = System.currentTimeMillis();
        List<Long> times = sent.computeIfAbsent(mac, k -> new ArrayList<>());
        times.removeIf(t -> t <= now - DAY);
        int hourly = (int) times.stream().filter(t -> t > now - HOUR).count();
        int daily = times.size();
        if (hourly >= hourlyLimit || daily >= dailyLimit) {
            return failure("rate_limit", "Rate limit exceeded.").put("rate_limit", rateLimit(hourly, daily));
        }

        String id;
        try {
            id = deliver(subject, body, recipients);
        } catch (MessagingException e) {
            return failure("delivery", "Delivery failed: " + e.getMessage());
        }
        times.add(now);
        return new JSONObject().put("success", true).put("message_id", id).put("validation", validation)
                .put("rate_limit", rateLimit(hourly + 1, daily + 1)).put("timestamp", Instant.now().toString());
    }

    /** Sends the mail to the local SMTP server; returns its Message-ID. */
    private String deliver(String subject, String body, List<InternetAddress> recipients) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", "127.0.0.1");
        props.put("mail.smtp.port", Integer.toString(smtpPort));
        MimeMessage message = new MimeMessage(Session.getInstance(props));
        message.setFrom(new InternetAddress("mail-service@mail-service.invalid"));
        message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[0]));
        message.setSubject(subject, "UTF-8");
        message.setText(body, "UTF-8");
        Transport.send(message);
        return message.getMessageID();
    }

    private JSONObject rateLimit(int hourly, int daily) throws JSONException {
        return new JSONObject().put("hourly_used", hourly).put("hourly_limit", hourlyLimit)
                .put("daily_used", daily).put("daily_limit", dailyLimit);
    }

    private static JSONObject failure(String tier, String error) {
        try {
            return new JSONObject().put("success", false).put("tier_failed", tier).put("error", error)
                    .put("timestamp", Instant.now().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
