/*
 * Binds a Java collection of strings to one named SQL parameter as a JDBC array of varchar, for
 * use in Jdbi SQL object methods. Jdbi locates BindFactory through @BindingAnnotation. The binder
 * it builds takes the target parameter name from the annotation's value.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.base.dao;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

import org.skife.jdbi.v2.SQLStatement;
import org.skife.jdbi.v2.sqlobject.Binder;
import org.skife.jdbi.v2.sqlobject.BinderFactory;
import org.skife.jdbi.v2.sqlobject.BindingAnnotation;

/**
 * Annotation for use with Jdbi dao
 *
 */
@BindingAnnotation(BindPostgressStringArray.BindFactory.class)
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER})
public @interface BindPostgressStringArray {
    public static class BindFactory implements BinderFactory {
        @Override
        public Binder build(Annotation annotation) {
            return new Binder<BindPostgressStringArray, Collection<String>>() {
                @Override
                public void bind(SQLStatement<?> q, BindPostgressStringArray bind, Collection<String> arg) {
                    try {
                        if (arg == null) {
                            // A null collection becomes SQL NULL typed as ARRAY rather than an
                            // empty array, so the SQL can tell the two cases apart.
                            q.bindNull(bind.value(), Types.ARRAY);
                        } else {
                            // createArrayOf is a Connection method, so the array is made on the
                            // connection the statement runs on. Elements keep iteration order, so
                            // a list [a, b] becomes a varchar array holding a then b.
                            Array array = q.getContext().getConnection().createArrayOf("varchar", arg.toArray());
                            q.bindBySqlType(bind.value(), array, Types.ARRAY);
                        }
                    } catch (SQLException e) {
                        // bind here declares no checked exceptions, so the SQLException is
                        // wrapped, with a message that names the parameter.
                        throw new RuntimeException("Could not create SQL array for parameter " + bind.value(), e);
                    }
                }
            };
        }
    }

    // Name of the SQL parameter to bind; with the default the statement refers to it as it.
    public String value() default "it";
}
