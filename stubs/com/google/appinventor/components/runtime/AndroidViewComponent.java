// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.runtime;

import android.view.View;

/**
 * A component shown on the screen, such as an arrangement, through its Android view.
 */
public abstract class AndroidViewComponent {
    /**
     * Unlike App Inventor's class, this stub does not implement Component and has no container
     * constructor.
     */
    public abstract View getView();
}
