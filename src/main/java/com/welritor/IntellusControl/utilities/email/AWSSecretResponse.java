/*
 * Public fields give a secret's name, version, string value and creation time.
 */
package com.welritor.IntellusControl.utilities.email;

class AWSSecretResponse {
    public String ARN;
    public String Name;
    public String VersionId;
    public String SecretString;
    public Double CreatedDate;
}
