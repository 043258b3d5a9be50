/*
 * Minimal assertion helpers for on-device tests: a failed check logs its message and throws a
 * RuntimeException prefixed "Fail:", which ends the calling test. assertEquals calls equals on its
 * first argument, so that argument must not be null.
 */
package com.belsalin.home.test;

import android.util.Log;

public class TestBase {

    public void assertEquals(Object a, Object b) {
        assertTrue(a.equals(b), null);
    }

    public void assertEquals(Object a, Object b, String message) {
        assertTrue(a.equals(b), message);
    }

    public void assertTrue(boolean a) {
        assertTrue(a, null);
    }

    public void assertTrue(boolean a, String message) {
        if (!a) {
            fail(message);
        }
    }

    public void fail(String message) {
        Log.i("fail assertion", String.valueOf(message));
        throw new RuntimeException("Fail:" + message);
    }

}
