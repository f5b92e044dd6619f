/*
 * Base class for receivers of verification results. Integer result codes arrive through
 * onVerifyDoneNative and are dropped while ignoreEvent is set; otherwise they are mapped to a
 * VerifyResult and passed to onVerifyDone.
 */
package com.lge.securitychecker;

public abstract class SecurityCheckerCallbackIF {
  /**
   * Volatile because RetryTimer sets it on the timer's thread, while results may arrive on another
   * thread.
   */
  public volatile boolean ignoreEvent = false;

  public enum VerifyResult {
    SUCCESS                             (0),
    INTERNAL_ERROR                      (1),
    ROOTING_CHECK_FAILED                (2),
    SIGNING_CERTIFICATE_CHECK_FAILED    (3),
    DEBUG_MODE_CHECK_FAILED             (4),
    EMULATOR_CHECK_FAILED               (5),
    APP_TYPE_UNKNOWN_ERROR              (6),
    TIMEOUT_ERROR                       (7),
    WRONG_PARAMETER_ERROR               (8),
    NETWORK_ERROR                       (9),
    TAMPER_CHECK_TYPE_UNKNOWN_ERROR     (10),
    INTERNAL_SERVER_ERROR               (11),
    HOOKING_CHECK_FAILED                (12),
    REVERSING_TOOL_DETECTED_ERROR       (13);

    private int code = 0;
    VerifyResult(int c) {
      this.code = c;
    }

    /**
     * Scans the constants in order: fromCode(7) returns TIMEOUT_ERROR. A code with no constant,
     * such as 99, returns null, and onVerifyDoneNative passes that null on to onVerifyDone as is.
     */
    public static VerifyResult fromCode(int c) {
      for (VerifyResult type : VerifyResult.values()) {
        if (type.getCode() == c)
          return type;
      }
      return null;
    }

    public int getCode() {
      return code;
    }
  }

  public abstract void onVerifyDone(VerifyResult verifyResult, Object instance);

  void onVerifyDoneNative(int verifyResult, Object instance) {
    if (ignoreEvent) {
      return;
    }

    onVerifyDone(VerifyResult.fromCode(verifyResult), instance);
  }
}
