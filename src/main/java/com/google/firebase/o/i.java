package com.google.firebase.o;

/**
 * Gives the user-agent string made of the registered library names and versions.
 */
public interface i {
    String a();
}
