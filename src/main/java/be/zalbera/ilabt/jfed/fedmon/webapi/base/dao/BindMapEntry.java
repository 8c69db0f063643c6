/*
 * Lets a Jdbi SQL object method take a Map.Entry<String, String> parameter marked with this
 * annotation and bind it as two named SQL parameters. Jdbi finds the nested factory through
 * @BindingAnnotation, calls build, and applies the returned binder to the argument on each call.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base.dao;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

/**
 * Annotation for use with Jdbi dao
 *
 */
@BindingAnnotation(BindMapEntry.MapEntryBinderFactory.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
@SuppressWarnings("UnusedDeclaration")
public @interface BindMapEntry {

    public static class MapEntryBinderFactory implements BinderFactory {
        @Override
        public Binder<BindMapEntry, Map.Entry<String, String>> build(Annotation annotation) {
            return new Binder<BindMapEntry, Map.Entry<String, String>>() {
                @Override
                public void bind(SQLStatement<?> q, BindMapEntry bind, Map.Entry<String, String> arg) {
                    // The parameter names are fixed, so the statement must refer to key and value.
                    // A null entry fails with NullPointerException at getKey.
                    q.bind("key", arg.getKey());
                    q.bind("value", arg.getValue());
                }
            };
        }
    }

}
