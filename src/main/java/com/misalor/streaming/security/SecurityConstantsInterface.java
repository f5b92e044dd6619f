/*
 * Declares the lookups for OAuth client and secret keys and a server, each chosen by a country
 * string, plus fixed platform, OS, service code, API key and content-provider values.
 */
package com.misalor.streaming.security;

public interface SecurityConstantsInterface {
    public String getOauthClientKey(String country);

    public String getOauthSecretKey(String country);

    public String getxPlatformType();

    public String getRacServer(String country);

    public String getXThinqAppOs();

    public String getXServiceCode();

    public String getXApiKey();

    public String getUriThinqContentProvider();

}
