// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.runtime;

/**
 * The screen of the live companion, where an app runs before it is built.
 */
public class ReplForm extends Form {
}
