/*
 * Declares an empty source-retention annotation type, Importance, absent from compiled classes.
 */
package com.jaltalor.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NotificationUtils {

    @Retention(RetentionPolicy.SOURCE)
    public @interface Importance {
    }

}
