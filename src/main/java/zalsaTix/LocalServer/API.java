/*
 * Runtime-retained marker annotation with no members, usable on fields, methods and types and
 * readable through reflection.
 */
package zalsaTix.LocalServer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface API {
}
