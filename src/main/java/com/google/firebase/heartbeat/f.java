package com.google.firebase.heartbeat;

/**
 * Says which heartbeats an SDK should send now: its own, the global one, both or none.
 */
public interface f {
    a_2 a(String str);

    enum a_2 {
        NONE,
        SDK,
        GLOBAL,
        COMBINED
    }
}
