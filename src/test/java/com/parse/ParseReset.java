/*
 * Clears the Parse SDK's static setup so the next test's Parse.initialize starts from scratch. The
 * test classes call it after each test, and the plugin resets run even when destroy throws.
 */
package com.parse;

/**
 * Parse keeps static state across tests while each test creates the Application, and so
 * Parse.initialize, anew.
 */
public class ParseReset {

    public static void reset() {
        try {
            Parse.destroy();
        } catch (NullPointerException e) {
            // Robolectric grants no permissions, so destroy stops half way; the resets finish it.
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
