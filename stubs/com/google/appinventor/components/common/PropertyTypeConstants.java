// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.common;

public class PropertyTypeConstants {
    public static final String PROPERTY_TYPE_BOOLEAN = "boolean";
}
