/*
 * Holds the string keywords shared by the GTS DSL code: the atomic element kinds and property keys
 * that GtsDslReader compares against parsed token text, plus further literal codes, role names and
 * one XML qualified name.
 */
package be.zalbera.ilabt.jfed.gts;

import javax.xml.namespace.QName;

public class GtsDslConstants {
    /**
     * These kind names are compared exactly and case-sensitively with the ATOMICTYPE token text in
     * GtsDslReader.enterAtomic, so ExternalDomain must appear in input with that capitalisation
     * while the others are lowercase.
     */
    public static final String GTS_HOST = "host";
    public static final String GTS_LINK = "link";
    public static final String GTS_PORT = "port";
    public static final String GTS_OFX = "ofx";
    public static final String GTS_EXTERNAL_DOMAIN = "ExternalDomain";
    /**
     * Property keys are compared with the id text of each parsed property; a key that the
     * receiving element does not handle is stored in that element's extra-properties map rather
     * than rejected.
     */
    public static final String GTS_PROP_ID = "id";
    public static final String GTS_PROP_CAPACITY = "capacity";
    public static final String GTS_PROP_LOCATION = "location";
    public static final String GTS_PROP_FABRIC_IPV4 = "fabricIPv4";
    public static final String GTS_PROP_CONTROLLER_PORT = "controllerPort";
    public static final String GTS_PROP_FABRIC_SUBNETMASK_IPV4 = "fabricSubnetMaskv4";
    public static final String GTS_PROP_CONTROLLER_IPV4 = "controllerIPv4";
    public static final String GTS_PROP_MODE = "mode";
    public static final String GTS_PROP_LINERATE = "lineRate";
    public static final String GTS_PROP_DIRECTIONALITY = "directionality";
    public static final String GTS_PROP_CPUSPEED = "cpuSpeed";
    public static final String GTS_PROP_IMAGE = "image";
    public static final String GTS_PROP_DISK = "disk";
    public static final String GTS_PROP_DESCRIPTION = "description";
    /**
     * layoutX and layoutY are parsed as doubles by types, ports and nodes, but a link keeps them
     * as plain extra properties.
     */
    public static final String GTS_PROP_EDITOR_X = "layoutX";
    public static final String GTS_PROP_EDITOR_Y = "layoutY";
    public static final String GTS_LOCATION_AMS = "AMS";
    public static final String GTS_LOCATION_BRA = "BRA";
    public static final String GTS_LOCATION_LJU = "LJU";
    public static final String GTS_LOCATION_PRG = "PRG";
    public static final String GTS_LOCATION_HAM = "HAM";
    public static final String GTS_LOCATION_MIL = "MIL";
    public static final String GTS_LOCATION_LON = "LON";
    public static final String GTS_FUNC_ADJACENCY = "adjacency";
    public static final String GTS_TUNNEL_ID = "tunnel";
    public static final String GTS_CONTROL_ROLE = "CONTROL";
    public static final String GTS_FABRIC_ROLE = "FABRIC";
    public static final String GTS_CONTROLLER_ROLE = "CONTROLLER";

    /**
     * Built from a local part only, so this name carries no namespace URI.
     */
    public static final QName GTS_Q_PORT = new QName("port");
}
