// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.runtime;

public final class EventDispatcher {
    private EventDispatcher() {
    }

    /**
     * Hands the event to the screen the component was made with, where the app's handlers are.
     */
    public static boolean dispatchEvent(Component component, String eventName, Object... args) {
        // Sends straight to the screen, with no lookup of registered handlers as App Inventor's
        // dispatcher does.
        return component.$form().dispatchEvent(component, eventName, args);
    }
}
