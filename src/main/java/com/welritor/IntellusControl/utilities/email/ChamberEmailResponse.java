/*
 * Send result: success flag, message ID or error, and validation and rate-limit details.
 */
package com.welritor.IntellusControl.utilities.email;

class ChamberEmailResponse {
    public boolean success;
    public String message_id;
    public String tier_failed;
    public ValidationInfo validation;
    public RateLimitInfo rate_limit;
    public String error;
    public String timestamp;
}
