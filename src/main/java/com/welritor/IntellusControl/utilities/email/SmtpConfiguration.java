/*
 * SMTP settings with the host and port held as strings; authentication and TLS default to on and
 * SSL to off.
 */
package com.welritor.IntellusControl.utilities.email;

/**
 * SMTP server configuration
 */
class SmtpConfiguration {
    public String senderEmail;
    public String username;
    public String password;
    public String smtp;
    public String port;
    public boolean useAuth = true;
    public boolean useTls = true;
    public boolean useSsl = false;

    public String getHost() {
        return smtp;
    }
}
