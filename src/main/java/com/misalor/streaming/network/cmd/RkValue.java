/*
 * Holds reported robot status as eight separate RKMode slots, each pairing a type string with a
 * string-to-string option map; slots and maps start non-null and empty, while type starts null.
 */
package com.misalor.streaming.network.cmd;

import java.util.HashMap;

public class RkValue {

    public RKMode State = new RKMode();
    public RKMode Emergency = new RKMode();
    public RKMode Battery = new RKMode();
    public RKMode CleanMode = new RKMode();
    public RKMode HomeGuardIsLocate = new RKMode();
    public RKMode HomeGuardReservationRepeat = new RKMode();
    public RKMode DiagnosisError = new RKMode();
    public RKMode Mute = new RKMode();

    public static class RKMode {
        public String type;
        public HashMap<String,String> option = new HashMap<>();
    }

}
