/*
 * Holds an access key ID and a secret access key, both set by the constructor.
 */
package com.welritor.IntellusControl.utilities.email;

/**
 * Simple credentials container
 */
class AWSCredentials {
    public String accessKeyId;
    public String secretAccessKey;

    public AWSCredentials(String accessKeyId, String secretAccessKey) {
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
    }
}
