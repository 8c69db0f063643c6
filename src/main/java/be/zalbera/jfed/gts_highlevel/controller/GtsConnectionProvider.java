/*
 * Abstraction that supplies an HTTP connection to the GTS service, or fails with JFedException.
 */
package be.zalbera.jfed.gts_highlevel.controller;

import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;

public interface GtsConnectionProvider {
    HttpConnection getConnection() throws JFedException;
}
