package com.misalor.streaming.config;

/**
 * The app's switches, one public field per flag. ConfigTestActivity writes the same fields the app reads.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public boolean loggingEnabled = true;
    public boolean debugMode;
    public boolean debug;
    public boolean isDemo;
    public boolean isErrorFinishDisabled;
    public boolean useDemoMap;
    public boolean useSampleData;
    public boolean requestSessionTest;
    public boolean cameraAvailable = true;
    public boolean bypassLocation;
    public boolean locationEnabled;
    public boolean showFps;

    public static AppConfig getInstance() {
        return instance;
    }
}
