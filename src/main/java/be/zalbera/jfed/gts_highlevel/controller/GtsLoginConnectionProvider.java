/*
 * Dependency-injection qualifier recognized by both javax.inject and Guice, applicable to fields,
 * parameters and methods, and kept at runtime so the injector can read it.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

@Qualifier
@BindingAnnotation
@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface GtsLoginConnectionProvider {
}
