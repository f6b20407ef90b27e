// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.runtime;

import android.app.Activity;

public interface ComponentContainer {
    Activity $context();

    Form $form();
}
