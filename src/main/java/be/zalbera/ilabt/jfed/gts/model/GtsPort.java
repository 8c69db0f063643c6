/*
 * An endpoint on a node, link or type, with an id, mode, optional line rate and directionality,
 * extra properties and editor coordinates.
 */
package be.zalbera.ilabt.jfed.gts.model;

import java.util.Map;

public interface GtsPort {
    /**
     * Named directionality values. The writer writes any non-null directionality string as it is,
     * without checking it against these.
     */
    String UNIDIRECTIONAL = "uniDir";
    String BIDIRECTIONAL = "biDir";

    String getId();

    void setId(String id);

    String getMode();

    void setMode(String mode);

    Integer getLineRate();

    void setLineRate(Integer lineRate);

    String getDirectionality();

    void setDirectionality(String directionality);

    Map<String, String> getExtraProperties();

    double getEditorX();

    void setEditorX(double editorX);

    double getEditorY();

    void setEditorY(double editorY);
}
