/*
 * Fills a String.format template with the values a subclass passes to setValues, so template "(cpu
 * >= %s)" with value 4 yields (cpu >= 4).
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model;

/**
 * A query filter that just awaits its values.
 */
public abstract class SimpleQueryFilter implements QueryFilter {

    private final String template;
    private Object[] values;

    public SimpleQueryFilter(String template) {
        this.template = template;
    }

    protected void setValues(Object... values) {
        this.values = values;
    }

    @Override
    public String createFilter() {
        return String.format(template, values);
    }
}
