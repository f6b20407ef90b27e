// Stand-in for App Inventor's runtime (stubs/): only what the Music_Player extension uses.
package com.google.appinventor.components.annotations;

public @interface DesignerProperty {
    String defaultValue() default "";
    String editorType();
}
