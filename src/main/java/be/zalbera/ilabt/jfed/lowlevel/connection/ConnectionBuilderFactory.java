/*
 * Source of connection builders; Guice binds it to BasicConnectionBuilderFactory when no other
 * binding is given.
 */
package be.zalbera.ilabt.jfed.lowlevel.connection;

import com.google.inject.ImplementedBy;

@ImplementedBy(BasicConnectionBuilderFactory.class)
public interface ConnectionBuilderFactory {
    ConnectionBuilder createConnectionBuilder();
}
