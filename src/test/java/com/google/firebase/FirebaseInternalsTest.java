/*
 * Builds the heartbeat and user-agent components directly from their factories, using a hand-made
 * container in place of the runtime, and checks what they return as Robolectric's clock advances.
 */
package com.google.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.firebase.components.d_2;
import com.google.firebase.components.e;
import com.google.firebase.components.q;
import com.google.firebase.heartbeat.f;
import com.google.firebase.o.c_2;
import com.google.firebase.o.h;
import com.google.firebase.o.i;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that heartbeat.d_2's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "com.google.firebase.heartbeat")
public class FirebaseInternalsTest {
    /** Plays the container Firebase's runtime hands a factory: only what the component declares. */
    private static <T> T build(d_2<T> component, Map<Class<?>, Object> objects) {
        // Answers single lookups from the map and set lookups from the map or an empty set. It
        // first asserts that the component declares that type with the same set-ness, so a factory
        // that reaches for an undeclared dependency fails the test.
        e container = new e() {
            @Override
            public <U> U a(Class<U> type) {
                assertTrue(declares(type, false));
                return type.cast(objects.get(type));
            }

            @SuppressWarnings("unchecked")
            @Override
            public <U> Set<U> b(Class<U> type) {
                assertTrue(declares(type, true));
                return (Set<U>) objects.getOrDefault(type, Collections.emptySet());
            }

            private boolean declares(Class<?> type, boolean set) {
                for (q dependency : component.getDependencies()) {
                    // The Class must match by identity, and a single dependency does not satisfy a
                    // set request, nor the reverse.
                    if (dependency.getInterface() == type && dependency.isSet() == set) {
                        return true;
                    }
                }
                return false;
            }
        };
        // The cast makes a factory that returns an object of another type fail with
        // ClassCastException.
        return component.getInterface().cast(component.getFactory().a(container));
    }

    @Test
    public void heartbeatIsSentOncePerSdkAndOnceGloballyEachDay() {
        f heartbeat = build(com.google.firebase.heartbeat.d_2.b(),
                Map.of(Context.class, RuntimeEnvironment.getApplication()));
        // The test expects, within one day, COMBINED for the first name, NONE when the same name
        // repeats and SDK for a second name; a day later the first name gives COMBINED again.
        assertEquals(f.a_2.COMBINED, heartbeat.a("fire-a"));
        assertEquals(f.a_2.NONE, heartbeat.a("fire-a"));
        assertEquals(f.a_2.SDK, heartbeat.a("fire-b"));
        ShadowSystemClock.advanceBy(Duration.ofDays(1));
        assertEquals(f.a_2.COMBINED, heartbeat.a("fire-a"));
    }

    @Test
    public void userAgentJoinsRegisteredVersionsThenGlobalOnes() {
        // Insertion order puts fire-x before fire-y, the order the first assertion expects.
        Set<Object> versions = new LinkedHashSet<>();
        versions.add(build(h.a("fire-x", "1.0"), Map.of()));
        versions.add(build(h.a("fire-y", "2.1"), Map.of()));
        i userAgent = build(c_2.b(), Map.of(com.google.firebase.o.f.class, versions));
        assertEquals("fire-x/1.0 fire-y/2.1", userAgent.a());
        // Registered after the component was built, yet expected on the next call, appended after
        // the component's own entries.
        com.google.firebase.o.d_2.a().register("fire-core", "20.0");
        assertEquals("fire-x/1.0 fire-y/2.1 fire-core/20.0", userAgent.a());
    }
}
