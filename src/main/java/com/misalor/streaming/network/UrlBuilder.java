package com.misalor.streaming.network;

import com.misalor.streaming.prefs.AppPrefs;

/**
 * Full request urls from the server addresses the launching app hands over (AppPrefs).
 */
public class UrlBuilder {

    /**
     * OAuth server, e.g. oauth("/oauth/1.0/datetime").
     */
    public static String oauth(String path) {
        return AppPrefs.getInstance().getOauthServerUri() + path;
    }

    /**
     * ThinQ service server, e.g. service("/service/devices/d1").
     */
    public static String service(String path) {
        return AppPrefs.getInstance().getThinqServerUri() + path;
    }

    /**
     * The route lookup lives on the ThinQ service server too; it has no setting of its own.
     */
    public static String route(String path) {
        return AppPrefs.getInstance().getThinqServerUri() + path;
    }
}
