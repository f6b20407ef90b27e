// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.runtime;

/**
 * A block-visible part of a screen. Events of a component go to the screen it was made with.
 */
public interface Component {
    Form $form();
}
