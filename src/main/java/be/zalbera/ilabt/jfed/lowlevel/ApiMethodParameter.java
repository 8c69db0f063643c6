/*
 * Kept at runtime on method parameters, so reflection can read each parameter's name, value kind,
 * hint and whether it is required (by default it is).
 */
package be.zalbera.ilabt.jfed.lowlevel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes one parameter of an {@link ApiMethod}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ApiMethodParameter {
    String name();

    ApiMethodParameterType parameterType();

    boolean required() default true;

    String hint() default "";

    boolean guiDefaultOptional() default false;
}
