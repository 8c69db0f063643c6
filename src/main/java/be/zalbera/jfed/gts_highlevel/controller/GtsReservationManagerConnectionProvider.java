/*
 * Guice and JSR-330 qualifier that picks which GtsConnectionProvider binding is injected into the
 * reservation manager and its factory.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import com.google.inject.BindingAnnotation;

import java.lang.annotation.Retention;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

import static java.lang.annotation.ElementType.FIELD;
import static java.lang.annotation.ElementType.METHOD;
import static java.lang.annotation.ElementType.PARAMETER;
import static java.lang.annotation.RetentionPolicy.RUNTIME;

@Qualifier
@Target({FIELD, PARAMETER, METHOD})
@Retention(RUNTIME)

@BindingAnnotation
public @interface GtsReservationManagerConnectionProvider {
}
