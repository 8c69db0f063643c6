/*
 * A node with optional compute settings. When cpu speed, image or disk is null, the writer leaves
 * that property out.
 */
package be.zalbera.ilabt.jfed.gts.model;

public interface GtsHost extends GtsNode {
    Double getCpuSpeed();

    void setCpuSpeed(Double cpuSpeed);

    String getImage();

    void setImage(String image);

    Integer getDisk();

    void setDisk(Integer disk);

}
