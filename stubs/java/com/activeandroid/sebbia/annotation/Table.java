/*
 * Stand-in for ActiveAndroid (sebbia fork), which no registry serves: the table annotation.
 */
package com.activeandroid.sebbia.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name();

    /**
     * Name of the row id column.
     */
    String id() default "Id";
}
