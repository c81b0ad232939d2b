// Stand-in for the ActiveAndroid ORM (not served by any registry): the @Column annotation.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field as a column named as the field. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /** What deleting the referenced row does; only CASCADE adds a foreign key clause. */
    enum ForeignKeyAction { NO_ACTION, CASCADE }

    boolean index() default false;

    ForeignKeyAction onDelete() default ForeignKeyAction.NO_ACTION;
}
