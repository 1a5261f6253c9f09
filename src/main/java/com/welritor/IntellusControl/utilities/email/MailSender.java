/*
 * Keeps the e-mail settings both in fields and in the default SharedPreferences, with every setter
 * updating both, and sends mail to the mailing list. getMailSender returns one shared instance,
 * rebuilt only when the application context differs, and replaces the Handler each time. sendMail
 * checks the settings on the caller's thread, then queues the actual send on a single background
 * thread. That send goes either through JavaMail over SMTP or as a JSON POST to the service URL.
 * The schedule lives only as a next send time in the preferences, which setNextSendTime computes
 * and isScheduledMailDue compares with the clock.
 */
package com.welritor.IntellusControl.utilities.email;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welritor.IntellusControl.IntellusControlApplication;
import com.welritor.IntellusControl.utilities.AppConfig;
import com.welritor.IntellusControl.viewmodels.DatasetViewModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.mail.Authenticator;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends the chamber e-mails to the mailing list and keeps the e-mail settings (mailing list,
 * schedule, account) in the app's preferences. There is one sender for the app; each
 * getMailSender call hands it the Handler that is told, with the text as Message.obj, when a mail
 * could not be sent. Mails go out on a background thread, either through the user's own SMTP
 * account (custom configuration) or through the default mail service, whose address is the
 * preference KEY_SERVICE_URL.
 */
public class MailSender {
    private static final String LOG_TAG = "MailSender";
    /**
     * Every key starts with the class's full name, so these entries cannot clash with other values
     * in the shared default preferences file.
     */
    private static final String KEY_PREFIX = "com.welritor.IntellusControl.utilities.email.MailSender.";
    private static final String KEY_MAIL_LIST = KEY_PREFIX + "mailList";
    private static final String KEY_START_HOURS = KEY_PREFIX + "startTimeHours";
    private static final String KEY_START_MINUTES = KEY_PREFIX + "startTimeMinutes";
    private static final String KEY_ALARMS_ONLY = KEY_PREFIX + "alarmsOnly";
    private static final String KEY_FREQUENCY = KEY_PREFIX + "frequency";
    /**
     * The only setting with no field; it is read from and written to the preferences each time.
     */
    private static final String KEY_NEXT_SEND_TIME = KEY_PREFIX + "nextSendTime";
    private static final String KEY_EMAIL_ENABLED = KEY_PREFIX + "emailEnabled";
    private static final String KEY_USE_CUSTOM = KEY_PREFIX + "useCustomConfig";
    private static final String KEY_USER_EMAIL = KEY_PREFIX + "userEmail";
    private static final String KEY_PORT = KEY_PREFIX + "port";
    private static final String KEY_SMTP_SERVER = KEY_PREFIX + "smtpServer";
    private static final String KEY_PASSWORD = KEY_PREFIX + "password";
    /** Address (http or https URL) of the default mail service; there is no built-in one. */
    public static final String KEY_SERVICE_URL = KEY_PREFIX + "serviceUrl";

    /** Message.what of a failure report; Message.obj is the text to show. */
    public static final int MESSAGE_SEND_FAILED = 1;

    /**
     * Used for connect, read and write limits of SMTP and for connect and read limits of the HTTP
     * request: 20 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 20000;
    /**
     * 3,600,000 milliseconds, used to turn the frequency in hours into a period.
     */
    private static final long MILLIS_PER_HOUR = 60 * 60 * 1000L;

    /**
     * Read and replaced only inside the synchronized getMailSender.
     */
    private static MailSender instance;

    private final Context appContext;
    /**
     * One worker thread, so sends run one at a time in the order sendMail queued them.
     */
    private final ExecutorService sendThread = Executors.newSingleThreadExecutor();
    /**
     * The handler from the latest getMailSender call; each queued send captures the value it had
     * when queued.
     */
    private Handler handler;

    /** The list the screens show; only ever changed in place. */
    private final List<String> mailList = new ArrayList<>();
    private int startTimeHours;
    private int startTimeMin;
    private boolean alarmsOnly;
    private int frequency;
    private boolean emailEnabled;
    private boolean useCustomConfig;
    private String userEmail;
    private String portNumber;
    private String smtpServer;
    private String password;

    /**
     * The application's sender, loaded from the preferences on its first use; failures of later sends are
     * reported to this handler.
     */
    public static synchronized MailSender getMailSender(Context context, Handler handler) {
        // A different application context builds a new sender, which reloads every setting from
        // the preferences; otherwise the in-memory values are kept.
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new MailSender(context.getApplicationContext());
        }
        // Replaced on every call, even with null, so failures go only to the most recent caller's
        // handler.
        instance.handler = handler;
        return instance;
    }

    private MailSender(Context context) {
        appContext = context;
        SharedPreferences prefs = prefs(context);
        try {
            // The list is stored as a JSON array of strings; a missing key reads as "[]", giving
            // an empty list.
            JSONArray list = new JSONArray(prefs.getString(KEY_MAIL_LIST, "[]"));
            for (int i = 0; i < list.length(); i++) {
                mailList.add(list.getString(i));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "Stored mailing list unreadable", e);
        }
        // Missing keys read as 0, false or "", so a new install has e-mail off and no account.
        startTimeHours = prefs.getInt(KEY_START_HOURS, 0);
        startTimeMin = prefs.getInt(KEY_START_MINUTES, 0);
        alarmsOnly = prefs.getBoolean(KEY_ALARMS_ONLY, false);
        frequency = prefs.getInt(KEY_FREQUENCY, 0);
        emailEnabled = prefs.getBoolean(KEY_EMAIL_ENABLED, false);
        useCustomConfig = prefs.getBoolean(KEY_USE_CUSTOM, false);
        userEmail = prefs.getString(KEY_USER_EMAIL, "");
        portNumber = prefs.getString(KEY_PORT, "");
        smtpServer = prefs.getString(KEY_SMTP_SERVER, "");
        password = prefs.getString(KEY_PASSWORD, "");
    }

    private SharedPreferences prefs(Context context) {
        // A null context falls back to the application context; any context of the app reaches the
        // same default file.
        return PreferenceManager.getDefaultSharedPreferences(context != null ? context : appContext);
    }

    // ----- mailing list -----

    public List<String> getMailList() {
        // Returns the live list, not a copy; a change made through it is stored only when a later
        // add or remove saves the list.
        return mailList;
    }

    public void addToMailList(String address, Context context) {
        if (address == null || address.trim().isEmpty() || mailList.contains(address.trim())) {
            return;
        }
        mailList.add(address.trim());
        saveMailList(context);
    }

    public void removeAddress(String address, Context context) {
        // Matched exactly and untrimmed; an address that is not on the list changes nothing and
        // saves nothing.
        if (mailList.remove(address)) {
            saveMailList(context);
        }
    }

    private void saveMailList(Context context) {
        // The whole list is rewritten as one JSON array string on every change.
        prefs(context).edit().putString(KEY_MAIL_LIST, new JSONArray(mailList).toString()).apply();
    }

    // ----- schedule -----

    public int getStartTimeHours() {
        return startTimeHours;
    }

    public int getStartTimeMin() {
        return startTimeMin;
    }

    /**
     * Stored as given with no range check; nextSendTimeAfter puts them straight into a Calendar.
     */
    public void setStartTime(int hourOfDay, int minute, Context context) {
        startTimeHours = hourOfDay;
        startTimeMin = minute;
        prefs(context).edit().putInt(KEY_START_HOURS, hourOfDay).putInt(KEY_START_MINUTES, minute).apply();
    }

    public boolean getAlarmsOnlyEnabled() {
        return alarmsOnly;
    }

    public void setAlarmsOnlyEnabled(boolean enabled, Context context) {
        alarmsOnly = enabled;
        prefs(context).edit().putBoolean(KEY_ALARMS_ONLY, enabled).apply();
    }

    /**
     * Hours between scheduled mails; 0 when none has been chosen yet.
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * A value of 0 or less makes nextSendTimeAfter use a 24-hour period.
     */
    public void setFrequency(int hours, Context context) {
        frequency = hours;
        prefs(context).edit().putInt(KEY_FREQUENCY, hours).apply();
    }

    /**
     * Stores when the next scheduled mail is due: the first time after now of the form start time
     * plus a whole number of frequency periods (a day when no frequency is chosen). For example
     * start 08:00 every 6 hours at 13:10 gives 14:00.
     */
    public void setNextSendTime(Context context) {
        // Computed from the current time, so each call moves the stored time past now.
        prefs(context).edit().putLong(KEY_NEXT_SEND_TIME, nextSendTimeAfter(System.currentTimeMillis())).apply();
    }

    /**
     * True when the scheduled mail is due: e-mail is on, not only alarm mails are wanted, and the
     * next send time stored from the schedule has come.
     */
    public boolean isScheduledMailDue() {
        // prefs(null) uses the application context; 0 means no time was ever stored, and then a
        // mail is never due.
        long next = prefs(null).getLong(KEY_NEXT_SEND_TIME, 0);
        // For example, with e-mail on, alarmsOnly off and a stored 14:00, a check at 14:05 is true
        // and one at 13:59 is false.
        return emailEnabled && !alarmsOnly && next > 0 && System.currentTimeMillis() >= next;
    }

    /**
     * Puts the start time on today's date, then moves it by whole periods until it is just after
     * now. Example, 6-hour period and now 13:10: a start of 08:00 lies before now, (13:10 - 08:00)
     * / 6h = 0, plus one period gives 14:00. A start of 20:00 lies after now, (20:00 - 13:10) / 6h
     * = 1, minus one period gives 14:00. If now falls exactly on a slot in the first branch, the
     * result equals now.
     */
    private long nextSendTimeAfter(long now) {
        // Hours to milliseconds, e.g. 6 becomes 21,600,000.
        long period = (frequency > 0 ? frequency : 24) * MILLIS_PER_HOUR;
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(now);
        start.set(Calendar.HOUR_OF_DAY, startTimeHours);
        start.set(Calendar.MINUTE, startTimeMin);
        // Seconds and milliseconds are cleared so every slot falls on a whole minute.
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        long next = start.getTimeInMillis();
        if (next > now) {
            next -= ((next - now) / period) * period;
        } else {
            next += ((now - next) / period + 1) * period;
        }
        return next;
    }

    // ----- account -----

    public boolean getEmailEnabled() {
        return emailEnabled;
    }

    public void setEmailEnabled(boolean enabled, Context context) {
        emailEnabled = enabled;
        prefs(context).edit().putBoolean(KEY_EMAIL_ENABLED, enabled).apply();
    }

    /**
     * True when mail goes through the user's own SMTP account rather than the default service.
     */
    public boolean getUseCustomConfig() {
        return useCustomConfig;
    }

    public void useCustomEmail(boolean custom, Context context) {
        useCustomConfig = custom;
        prefs(context).edit().putBoolean(KEY_USE_CUSTOM, custom).apply();
    }

    public String getKeyUserEmail() {
        return userEmail;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public String getSmtpServer() {
        return smtpServer;
    }

    public void configureMailSender(String email, String port, String server, Context context) {
        // Null becomes "" and the text is trimmed; sendSmtp treats an empty address, port or
        // server as "not set up".
        userEmail = email == null ? "" : email.trim();
        portNumber = port == null ? "" : port.trim();
        smtpServer = server == null ? "" : server.trim();
        prefs(context).edit().putString(KEY_USER_EMAIL, userEmail).putString(KEY_PORT, portNumber)
                .putString(KEY_SMTP_SERVER, smtpServer).apply();
    }

    public void savePassword(Context context, String password) {
        // Null becomes "", but the password is otherwise kept exactly as typed, without trimming.
        this.password = password == null ? "" : password;
        prefs(context).edit().putString(KEY_PASSWORD, this.password).apply();
    }

    // ----- sending -----

    /**
     * Sends the mail to everyone on the mailing list on a background thread. scheduled marks the
     * regular "current conditions" report: it is left out while only alarm mails are wanted, and
     * sending it moves the next send time on. Test and alarm mails pass false.
     */
    public void sendMail(String subject, String body, Context context, boolean scheduled) {
        // These checks run on the caller's thread and report through the handler current at the
        // time of the call.
        if (!emailEnabled) {
            report("E-mail is turned off, so nothing was sent.");
            return;
        }
        // A scheduled mail while only alarm mails are wanted is dropped silently, with no report
        // and no change to the next send time.
        if (scheduled && alarmsOnly) {
            return;
        }
        if (mailList.isEmpty()) {
            report("The mailing list is empty, so nothing was sent.");
            return;
        }
        if (scheduled) {
            // The next send time moves on before the send is even attempted, so a scheduled mail
            // that fails is not retried before the next slot.
            setNextSendTime(context);
        }

        // The recipients are copied now, so list changes made after this call do not affect the
        // queued send.
        final String[] recipients = mailList.toArray(new String[0]);
        // The handler is captured now, so a later getMailSender with another handler does not
        // redirect this mail's report.
        final Handler reportTo = handler;
        if (useCustomConfig) {
            final SmtpConfiguration config = new SmtpConfiguration();
            config.senderEmail = userEmail;
            // The account's address doubles as the login name.
            config.username = userEmail;
            config.password = password;
            config.smtp = smtpServer;
            config.port = portNumber;
            // Port 465 takes TLS from the start; other ports upgrade with STARTTLS.
            config.useSsl = "465".equals(portNumber);
            // Exactly one of implicit SSL and STARTTLS is on; for example, port 587 gives STARTTLS
            // and port 465 gives SSL.
            config.useTls = !config.useSsl;
            final String subjectText = subject;
            final String bodyText = body;
            sendThread.execute(new Runnable() {
                @Override
                public void run() {
                    String error = sendSmtp(config, recipients, subjectText, bodyText);
                    if (error != null) {
                        report(reportTo, error);
                    }
                }
            });
        } else {
            // The service address is read when the mail is queued, from the preferences of the
            // caller's context.
            final String serviceUrl = prefs(context).getString(KEY_SERVICE_URL, "").trim();
            // The MAC address is looked up on the caller's thread, from the datasets cached at the
            // time of the call.
            final ChamberEmailRequest request = new ChamberEmailRequest(controllerMacAddress(), subject, body, recipients);
            sendThread.execute(new Runnable() {
                @Override
                public void run() {
                    String error = sendThroughService(serviceUrl, request);
                    if (error != null) {
                        report(reportTo, error);
                    }
                }
            });
        }
    }

    /** The controller's MAC address from the last network or diagnostic data, or "". */
    private String controllerMacAddress() {
        // When the application object is not an IntellusControlApplication, no dataset is
        // consulted and "" is returned.
        if (appContext instanceof IntellusControlApplication) {
            IntellusControlApplication app = (IntellusControlApplication) appContext;
            // Dataset 71 is tried before 50, and the first with a valid MAC_Address tag wins.
            for (int id : new int[]{71, 50}) {
                DatasetViewModel data = app.getCachedDataset(id);
                if (data != null && data.hasValidTag("MAC_Address")) {
                    return data.getParameter("MAC_Address").getValue().trim();
                }
            }
        }
        return "";
    }

    /** Sends through the user's SMTP server; returns the failure text, or null when sent. */
    static String sendSmtp(final SmtpConfiguration config, String[] recipients, String subject, String body) {
        // A missing server, port or sender address is reported without any network attempt.
        if (config.getHost() == null || config.getHost().isEmpty() || config.port == null || config.port.isEmpty()
                || config.senderEmail == null || config.senderEmail.isEmpty()) {
            return "The e-mail account is not set up: enter its address, port and SMTP server.";
        }
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getHost());
        props.put("mail.smtp.port", config.port);
        // Without authentication, no Authenticator is given and the username and password are not
        // used.
        props.put("mail.smtp.auth", Boolean.toString(config.useAuth));
        props.put("mail.smtp.starttls.enable", Boolean.toString(config.useTls));
        // With STARTTLS required, JavaMail refuses to send when the server does not offer
        // STARTTLS, instead of going on in plain text.
        props.put("mail.smtp.starttls.required", Boolean.toString(config.useTls));
        props.put("mail.smtp.ssl.enable", Boolean.toString(config.useSsl));
        props.put("mail.smtp.ssl.protocols", AppConfig.Params.TLS_VERSION);
        props.put("mail.smtp.connectiontimeout", Integer.toString(TIMEOUT_MILLIS));
        props.put("mail.smtp.timeout", Integer.toString(TIMEOUT_MILLIS));
        props.put("mail.smtp.writetimeout", Integer.toString(TIMEOUT_MILLIS));
        // Session.getInstance builds a new session for every send, so a change in settings takes
        // effect at the next mail.
        Session session = Session.getInstance(props, config.useAuth ? new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(config.username, config.password);
            }
        } : null);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(config.senderEmail));
            InternetAddress[] to = new InternetAddress[recipients.length];
            for (int i = 0; i < recipients.length; i++) {
                // A malformed entry throws AddressException, a MessagingException, so one bad
                // address stops the mail for every recipient.
                to[i] = new InternetAddress(recipients[i]);
            }
            message.setRecipients(javax.mail.Message.RecipientType.TO, to);
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            message.setSentDate(new java.util.Date());
            // Transport.send connects, sends and closes the connection in one call, throwing on
            // any failure.
            Transport.send(message);
            return null;
        } catch (MessagingException e) {
            Log.e(LOG_TAG, "SMTP send failed", e);
            return "The e-mail could not be sent: " + describe(e);
        }
    }

    /**
     * Walks to the deepest cause and stops on a self-cause. For example, a MessagingException
     * "Could not connect to SMTP host" caused by "Connection timed out" gives "Could not connect
     * to SMTP host (Connection timed out)".
     */
    private static String describe(Exception e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        // A cause without a message is named by its class, e.g. "UnknownHostException".
        String text = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        return cause == e ? text : e.getMessage() + " (" + text + ")";
    }

    /** Posts the request to the default mail service; returns the failure text, or null when sent. */
    static String sendThroughService(String serviceUrl, ChamberEmailRequest request) {
        // Without an address, nothing is sent and the user is pointed to a custom account.
        if (serviceUrl == null || serviceUrl.isEmpty()) {
            return "No address is set for the default mail service. Use a custom e-mail account instead.";
        }
        HttpURLConnection connection = null;
        try {
            // Text that is not a URL throws MalformedURLException, an IOException, which is
            // reported as an unreachable service below.
            connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The body is encoded as UTF-8 and its exact byte count sets the fixed-length
            // streaming mode, so the body is sent with a known length and no chunking.
            byte[] payload = toJson(request).toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload);
            }
            int code = connection.getResponseCode();
            // Codes of 400 and above are read from the error stream, which may be null; that
            // counts as an empty answer.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : readAll(in);
            ChamberEmailResponse response;
            try {
                // Error answers are parsed too, so the service's own error text can be shown; an
                // empty or non-JSON answer gives the "unreadable" text with the HTTP code.
                response = parseResponse(text);
            } catch (JSONException e) {
                return "The mail service gave an unreadable answer (HTTP " + code + ").";
            }
            // Both a 2xx code and success true are needed; for example, 200 with success false is
            // reported as a failure.
            if (code >= 200 && code < 300 && response.success) {
                return null;
            }
            return describe(response, code);
        } catch (IOException | IllegalArgumentException e) {
            Log.e(LOG_TAG, "Mail service request failed", e);
            return "The mail service could not be reached: " + e.getMessage();
        } catch (JSONException e) {
            return "The e-mail could not be prepared: " + e.getMessage();
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Builds the request body with the keys mac_address, subject, body and recipients; null
     * recipients give an empty array. With Android's JSONObject.put, a null subject or body leaves
     * its key out.
     */
    static JSONObject toJson(ChamberEmailRequest request) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("mac_address", request.mac_address);
        json.put("subject", request.subject);
        json.put("body", request.body);
        JSONArray recipients = new JSONArray();
        if (request.recipients != null) {
            for (String recipient : request.recipients) {
                recipients.put(recipient);
            }
        }
        json.put("recipients", recipients);
        return json;
    }

    /**
     * The answer must be a JSON object or JSONException is thrown. A missing success reads as
     * false, missing strings as null, missing sub-objects stay null, and missing counts read as 0.
     */
    static ChamberEmailResponse parseResponse(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        ChamberEmailResponse response = new ChamberEmailResponse();
        response.success = json.optBoolean("success", false);
        response.message_id = optString(json, "message_id");
        response.tier_failed = optString(json, "tier_failed");
        response.error = optString(json, "error");
        response.timestamp = optString(json, "timestamp");
        JSONObject validation = json.optJSONObject("validation");
        if (validation != null) {
            response.validation = new ValidationInfo();
            response.validation.matched_keywords = optStrings(validation, "matched_keywords");
            response.validation.warnings = optStrings(validation, "warnings");
        }
        JSONObject rateLimit = json.optJSONObject("rate_limit");
        if (rateLimit != null) {
            response.rate_limit = new RateLimitInfo();
            response.rate_limit.hourly_used = rateLimit.optInt("hourly_used");
            response.rate_limit.hourly_limit = rateLimit.optInt("hourly_limit");
            response.rate_limit.daily_used = rateLimit.optInt("daily_used");
            response.rate_limit.daily_limit = rateLimit.optInt("daily_limit");
        }
        return response;
    }

    private static String optString(JSONObject json, String key) {
        // isNull is true for a missing key and for JSON null, so both read as null rather than the
        // text "null".
        return json.isNull(key) ? null : json.optString(key, null);
    }

    /**
     * A missing array gives null; each element is read with optString, so non-string entries
     * become their text.
     */
    private static String[] optStrings(JSONObject json, String key) {
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] strings = new String[array.length()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = array.optString(i);
        }
        return strings;
    }

    /** The failure text for a refused request. */
    static String describe(ChamberEmailResponse response, int httpCode) {
        // For example, error "quota exceeded" with tier_failed "smtp" gives "...e-mail: quota
        // exceeded [smtp]"; with no error and HTTP 503 it gives "...e-mail (HTTP 503)".
        StringBuilder text = new StringBuilder("The mail service did not send the e-mail");
        text.append(response.error != null ? ": " + response.error : " (HTTP " + httpCode + ")");
        if (response.tier_failed != null) {
            text.append(" [").append(response.tier_failed).append("]");
        }
        if (response.validation != null && response.validation.matched_keywords != null
                && response.validation.matched_keywords.length > 0) {
            text.append("\nRefused words: ").append(join(response.validation.matched_keywords));
        }
        if (response.validation != null && response.validation.warnings != null
                && response.validation.warnings.length > 0) {
            text.append("\n").append(join(response.validation.warnings));
        }
        RateLimitInfo limit = response.rate_limit;
        // The limit line is added only when a positive limit has been reached, e.g. 10 used of an
        // hourly limit of 10; a limit of 0 is ignored.
        if (limit != null && ((limit.hourly_limit > 0 && limit.hourly_used >= limit.hourly_limit)
                || (limit.daily_limit > 0 && limit.daily_used >= limit.daily_limit))) {
            text.append("\nSending limit reached: ").append(limit.hourly_used).append(" of ")
                    .append(limit.hourly_limit).append(" this hour, ").append(limit.daily_used)
                    .append(" of ").append(limit.daily_limit).append(" today.");
        }
        return text.toString();
    }

    /**
     * Joins the strings with ", " and no trailing separator; an empty array gives "".
     */
    private static String join(String[] strings) {
        StringBuilder text = new StringBuilder();
        for (String s : strings) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(s);
        }
        return text.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream once it has been read, whether or not the read
        // fails.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void report(String text) {
        report(handler, text);
    }

    /**
     * The text is always logged; a Message is sent only when a handler is set, and it is delivered
     * on that handler's thread.
     */
    private static void report(Handler handler, String text) {
        Log.w(LOG_TAG, text);
        if (handler != null) {
            Message.obtain(handler, MESSAGE_SEND_FAILED, text).sendToTarget();
        }
    }
}
