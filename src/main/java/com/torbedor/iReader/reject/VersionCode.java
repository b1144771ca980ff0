package com.torbedor.iReader.reject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class, method or field of the plugin-facing API with the app version code that
 * introduced it, so a plugin can check by reflection whether the host offers it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD})
public @interface VersionCode {

    /** The app version code in which the annotated API first appeared. */
    int value();
}
