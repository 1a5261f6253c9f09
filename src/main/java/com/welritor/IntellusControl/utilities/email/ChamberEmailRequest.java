/*
 * Email request for one device: the constructor stores the MAC address, subject, body and
 * recipient array in snake_case fields.
 */
package com.welritor.IntellusControl.utilities.email;

class ChamberEmailRequest {
    public String mac_address;
    public String subject;
    public String body;
    public String[] recipients;

    public ChamberEmailRequest(String macAddress, String subject, String body, String[] recipients) {
        this.mac_address = macAddress;
        this.subject = subject;
        this.body = body;
        this.recipients = recipients;
    }
}
