/*
 * Provides one process-wide holder for the remote-access server address and an application key.
 * The server address starts as the host of the RacEnvironment constant chosen in the static
 * initializer, and setRacServerUrl can replace it. The app key stays null until setAppKey is
 * called. Each getter and setter logs the value it handles.
 */
package com.lge.octopus.tentacles.lte.session;

import lib.media.common.AppLogger;

public class ServerConfig {
    private static final String TAG = "b";

    /**
     * Each constant carries a host string, and some include an explicit port; the field is public
     * and not final, so a change to it at run time affects every user of that constant.
     */
    public enum RacEnvironment {
        PRODUCTION("qi-kr.rac.service.example"),
        STG("stg.rac.service.example:443"),
        KIC("kr.rac.service.example"),
        AIC("us.rac.service.example"),
        EIC("gb.rac.service.example");

        public String host;

        RacEnvironment(String host) {
            this.host = host;
        }
    }

    /**
     * This constructor, like EmpEnvironment's, drops its string argument, so these constants carry
     * nothing beyond their names.
     */
    public enum ProfileEnvironment {
        PRODUCTION("https://qi-kr.profile.service.example"),
        STG("https://stg.profile.service.example");

        ProfileEnvironment(String string) {
        }
    }

    public enum EmpEnvironment {
        PRODUCTION("qt2-kr.emp.platform.example");

        EmpEnvironment(String string) {
        }
    }

    public static final RacEnvironment stage;
    private static ServerConfig instance;

    static {
        // Initializes the other environment enums together with this class.
        EmpEnvironment empStage = EmpEnvironment.PRODUCTION;
        ProfileEnvironment profileStage = ProfileEnvironment.PRODUCTION;
        // The constant chosen here becomes the default server address that the singleton copies
        // when it is first created.
        stage = RacEnvironment.STG;
        instance = null;
    }

    private String racServerUrl;
    private String appKey;

    private ServerConfig() {
        this.racServerUrl = stage.host;
    }

    /**
     * The instance is created on the first call, and later calls return the same object, so values
     * set through it are shared by every caller.
     */
    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    public String getAppKey() {
        AppLogger.debug(TAG, "[getAppKey] " + this.appKey);
        return this.appKey;
    }

    public String getRacServerUrl() {
        AppLogger.debug(TAG, "[getRACServerUrl] " + this.racServerUrl);
        return this.racServerUrl;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
        AppLogger.debug(TAG, "[setAppKey] " + this.appKey);
    }

    public void setRacServerUrl(String RACServerUrl) {
        AppLogger.debug(TAG, "[setRACServerUrl] " + RACServerUrl);
        this.racServerUrl = RACServerUrl;
    }

}
