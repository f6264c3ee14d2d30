/*
 * Runtime-visible marker; Configuration tags its version field with it.
 */
package us.daldatro.v1.util1.database.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Key {
}
