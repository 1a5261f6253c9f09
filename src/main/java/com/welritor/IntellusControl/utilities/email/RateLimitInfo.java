/*
 * Hourly and daily usage counts, each paired with its limit.
 */
package com.welritor.IntellusControl.utilities.email;

class RateLimitInfo {
    public int hourly_used;
    public int hourly_limit;
    public int daily_used;
    public int daily_limit;
}
