/*
 * Declares an empty class with no members, not tied to the DSLEventReader interface.
 */
package be.zalbera.ilabt.jfed.groovy_dsl.impl;

public class DSLEventReaderImpl {
}
