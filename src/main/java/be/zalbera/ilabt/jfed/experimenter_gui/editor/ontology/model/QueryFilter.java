package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model;

/**
 * A filter that filters an ontology query.
 */
public interface QueryFilter {

    public String getName();

    /**
     * Whether the filter currently has enough input to produce its filter text.
     */
    public boolean isValid();

    public String createFilter();

}
