/*
 * Holds app-wide constants; currently only the TLS protocol version string.
 */
package com.welritor.IntellusControl.utilities;

public final class AppConfig
{
    public static final class Params
    {
        public static final String TLS_VERSION = "TLSv1.2";
    }
}
