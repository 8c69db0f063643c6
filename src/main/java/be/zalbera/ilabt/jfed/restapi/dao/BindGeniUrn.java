/*
 * Parameter annotation that lets a DAO method take a GeniUrn and bind it as text. JDBI finds
 * GeniUrnBinderFactory through @BindingAnnotation and reads the annotation at runtime. Its binder
 * puts urn.getValue() under the placeholder name given in value(), so the urn must be non-null.
 */
package be.zalbera.ilabt.jfed.restapi.dao;

import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

@BindingAnnotation(BindGeniUrn.GeniUrnBinderFactory.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BindGeniUrn {
	String value();

	class GeniUrnBinderFactory implements BinderFactory {
		@Override
		public Binder build(Annotation annotation) {
			return new Binder<BindGeniUrn, GeniUrn>() {
				@Override
				public void bind(SQLStatement q, BindGeniUrn bind, GeniUrn urn) {
					q.bind(bind.value(), urn.getValue());
				}
			};
		}
	}
}
