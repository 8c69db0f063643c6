/*
 * Holds a property name and an optional datatype and builds a parenthesised restriction string
 * from them in query, which starts empty and is reset to empty by clearQuery; each setup call
 * replaces the previous query.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.ontology.model;

public class CustomControl {

    private String query = "";
    private String name;
    private String type;

    public String getQuery() {
        return query;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setupQuery(String value) {
        if (type == null) {
            query = "(" + name + " value " + value + ")";
        } else {
            // With name "ram", value "4" and type "int" this gives (ram value "4"^^xsd:int);
            // without a type the value is inserted unquoted.
            query = "(" + name + " value \"" + value + "\"^^xsd:" + type + ")";
        }
    }

    public void setupQuery(String min, String max) {
        query = "(" + name + " some " + type + "[>= " + min + ", <= " + max + "])";
    }

    public void setupMinQuery(String min) {
        query = "(" + name + " some " + type + "[>= " + min + "])";
    }

    public void setupMaxQuery(String max) {
        query = "(" + name + " some " + type + "[<= " + max + "])";
    }

    public void clearQuery() {
        query = "";
    }
}
