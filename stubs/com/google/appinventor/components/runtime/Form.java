// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

/**
 * A screen of the app: an Activity that is its own container. A screen handles its components'
 * events by overriding dispatchEvent, as the screen code made from the blocks does.
 */
public class Form extends Activity implements ComponentContainer {
    @Override
    public Activity $context() {
        return this;
    }

    @Override
    public Form $form() {
        return this;
    }

    /**
     * Returns true when the screen handled the event. With no handler it is dropped.
     */
    public boolean dispatchEvent(Component component, String eventName, Object... args) {
        return false;
    }
}
