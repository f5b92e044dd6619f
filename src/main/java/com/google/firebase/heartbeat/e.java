package com.google.firebase.heartbeat;

/**
 * Marker for the parts that take heartbeats; d_2 asks the container for the set of them.
 */
public interface e {
}
