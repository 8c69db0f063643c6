/*
 * Runtime-visible method annotation holding a default value in typed slots, which can be read by
 * reflection.
 */
package be.zalbera.ilabt.jfed.testing.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value={ElementType.METHOD})
@Retention(value= RetentionPolicy.RUNTIME)
public @interface ApiTestConfigPropertyDefault {
    String value() default "";
    boolean booleanValue() default false;
    // An explicit -1 cannot be told apart from an unset value, here and in doubleValue.
    long longValue() default -1;
    double doubleValue() default -1;
}
