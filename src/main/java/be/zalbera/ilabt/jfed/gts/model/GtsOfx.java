/*
 * A host variant that carries controller and fabric IPv4 settings. Each setting is optional, and
 * the writer writes only the non-null ones.
 */
package be.zalbera.ilabt.jfed.gts.model;

public interface GtsOfx extends GtsHost {
    String getControllerIPv4();

    void setControllerIPv4(String controllerIPv4);

    Integer getControllerPort();

    void setControllerPort(Integer controllerPort);

    String getFabricIPv4();

    void setFabricIPv4(String fabricIPv4);

    String getFabricSubnetmaskv4();

    void setFabricSubnetmaskv4(String fabricSubnetmaskv4);

}
