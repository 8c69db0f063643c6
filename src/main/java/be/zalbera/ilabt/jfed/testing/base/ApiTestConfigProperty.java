package be.zalbera.ilabt.jfed.testing.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents one property (getter) of an {@link ApiTestConfig}; config editors show the description.
 */
@Target(value = {ElementType.METHOD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface ApiTestConfigProperty {
    String description() default "";
}
