/*
 * Defines namespace URIs and QName constants for RSpec elements and attributes, such as NS_OCCI
 * used by the occi model's JAXB annotations. Names in NS_GENI come from g, plain attribute names
 * in no namespace come from a, and extension names carry their own namespace and prefix. QName
 * equality compares only namespace URI and local part, so a constant's prefix is only a hint for
 * writing. A read element matches whatever prefix the document used.
 */
package be.zalbera.ilabt.jfed.rspec.parser;

import javax.xml.namespace.QName;

/** Namespaces and element/attribute names of GENI v3 RSpecs and the extensions this code reads and writes. */
public final class RspecXmlConstants {
    /**
     * Only static members, so no instances are made.
     */
    private RspecXmlConstants() {
    }

    /**
     * Core namespace shared by every constant built with g.
     */
    public static final String NS_GENI = "http://www.geni.net/resources/rspec/3";
    /**
     * Namespace of the schemaLocation attribute in Q_ATT_SCHEMA_LOCATION.
     */
    public static final String NS_XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String NS_EMULAB = "http://www.protogeni.net/resources/rspec/ext/emulab/1";
    public static final String NS_DELAY = "http://www.protogeni.net/resources/rspec/ext/delay/1";
    public static final String NS_FLACK = "http://www.protogeni.net/resources/rspec/ext/flack/1";
    public static final String NS_SHARED_VLAN = "http://www.geni.net/resources/rspec/ext/shared-vlan/1";
    /**
     * Namespace URIs match as exact strings, so the trailing slash is part of this one and a
     * document must use it too.
     */
    public static final String NS_STITCH = "http://hpn.east.isi.edu/rspec/ext/stitch/0.1/";
    public static final String NS_OPENFLOW = "http://www.geni.net/resources/rspec/ext/openflow/3";
    public static final String NS_LEASE = "http://nitlab.inf.uth.gr/schema/sfa/rspec/1";
    /** The project's own extensions (editor positions, ansible groups, ssh keys, commands, GTS, bonfire). */
    public static final String NS_JFED = "http://jfed.zalbera.be/rspec/ext/jfed/1";
    public static final String NS_JFED_SSH = "http://jfed.zalbera.be/rspec/ext/user-ssh-keys/1";
    public static final String NS_JFED_COMMAND = "http://jfed.zalbera.be/rspec/ext/jfed-command/1";
    public static final String NS_JFED_GTS = "http://jfed.zalbera.be/rspec/ext/geant-testbed/1";
    public static final String NS_JFED_BONFIRE = "http://jfed.zalbera.be/rspec/ext/bonfire/1";
    /**
     * Used both here and in the JAXB annotations of the occi model classes, so the two stay in one
     * namespace.
     */
    public static final String NS_OCCI = "http://schemas.ogf.org/occi";
    public static final String NS_SSH_PROXY = "http://jfed.zalbera.be/proxy/1.0";

    /**
     * Gives a QName in NS_GENI with no prefix; it still matches a read element carrying any prefix
     * bound to NS_GENI.
     */
    private static QName g(String local) { return new QName(NS_GENI, local); }
    /**
     * Gives a QName in no namespace, as unprefixed attributes are even inside an element with a
     * default namespace.
     */
    private static QName a(String local) { return new QName(local); }

    // GENI v3 elements
    public static final QName Q_RSPEC = g("rspec");
    public static final QName Q_NODE = g("node");
    public static final QName Q_LINK = g("link");
    public static final QName Q_INTERFACE = g("interface");
    public static final QName Q_INTERFACE_REF = g("interface_ref");
    public static final QName Q_IP = g("ip");
    public static final QName Q_SLIVER_TYPE = g("sliver_type");
    public static final QName Q_DISK_IMAGE = g("disk_image");
    public static final QName Q_HARDWARE_TYPE = g("hardware_type");
    public static final QName Q_LOCATION = g("location");
    public static final QName Q_AVAILABLE = g("available");
    public static final QName Q_SERVICES = g("services");
    public static final QName Q_LOGIN = g("login");
    public static final QName Q_EXECUTE = g("execute");
    public static final QName Q_INSTALL = g("install");
    /**
     * Matching uses the local part "host", not the constant's name.
     */
    public static final QName Q_NODE_HOST = g("host");
    public static final QName Q_COMPONENT_MANAGER = g("component_manager");
    public static final QName Q_LINK_TYPE = g("link_type");
    public static final QName Q_PROPERTY = g("property");

    // attributes
    public static final QName Q_ATT_TYPE = a("type");
    public static final QName Q_ATT_EXPIRES = a("expires");
    /**
     * The only attribute in this group with a namespace, carrying the xsi prefix for writing.
     */
    public static final QName Q_ATT_SCHEMA_LOCATION = new QName(NS_XSI, "schemaLocation", "xsi");
    /**
     * RspecCompare builds its paths and pairs children by the same local name, client_id.
     */
    public static final QName Q_ATT_CLIENT_ID = a("client_id");
    public static final QName Q_ATT_COM_ID = a("component_id");
    public static final QName Q_ATT_COM_MAN_ID = a("component_manager_id");
    public static final QName Q_ATT_COM_NAME = a("component_name");
    public static final QName Q_ATT_SLIVER_ID = a("sliver_id");
    public static final QName Q_ATT_NODE_EXCLUSIVE = a("exclusive");
    public static final QName Q_ATT_NAME = a("name");
    public static final QName Q_ATT_NOW = a("now");
    public static final QName Q_ATT_MAC = a("mac_address");
    public static final QName Q_ATT_ADDRESS = a("address");
    public static final QName Q_ATT_NETMASK = a("netmask");
    public static final QName Q_ATT_URL = a("url");
    public static final QName Q_ATT_OS = a("os");
    public static final QName Q_ATT_VERSION = a("version");
    public static final QName Q_ATT_DESCRIPTION = a("description");
    public static final QName Q_ATT_DEFAULT = a("default");
    public static final QName Q_ATT_COUNTRY = a("country");
    public static final QName Q_ATT_LATITUDE = a("latitude");
    public static final QName Q_ATT_LONGITUDE = a("longitude");
    public static final QName Q_ATT_AUTHENTICATION = a("authentication");
    public static final QName Q_ATT_HOSTNAME = a("hostname");
    public static final QName Q_ATT_PORT = a("port");
    public static final QName Q_ATT_USERNAME = a("username");
    public static final QName Q_ATT_SHELL = a("shell");
    public static final QName Q_ATT_COMMAND = a("command");
    public static final QName Q_ATT_INSTALL_PATH = a("install_path");
    public static final QName Q_ATT_SOURCE_ID = a("source_id");
    public static final QName Q_ATT_DEST_ID = a("dest_id");
    public static final QName Q_ATT_CAPACITY = a("capacity");
    public static final QName Q_ATT_LATENCY = a("latency");
    public static final QName Q_ATT_PACKET_LOSS = a("packet_loss");
    /**
     * Like every attribute, x and y are compared by RspecCompare numerically when both values
     * parse as numbers.
     */
    public static final QName Q_ATT_X = a("x");
    public static final QName Q_ATT_Y = a("y");
    public static final QName Q_ATT_ENABLED = a("enabled");
    public static final QName Q_ATT_ID = a("id");
    public static final QName Q_ATT_ID_REF = a("id_ref");
    public static final QName Q_ATT_VALID_FROM = a("valid_from");
    public static final QName Q_ATT_VALID_UNTIL = a("valid_until");
    public static final QName Q_ATT_FREQUENCY = a("frequency");
    public static final QName Q_ATT_COUNT = a("count");
    public static final QName Q_ATT_DPID = a("dpid");
    public static final QName Q_ATT_USER = a("user");
    public static final QName Q_ATT_DSL = a("dsl");
    public static final QName Q_ATT_ENDPOINT = a("endpoint");
    public static final QName Q_ATT_PASSWORD = a("password");
    public static final QName Q_ATT_PROVIDER_ID = a("provider_id");
    public static final QName Q_ATT_EXECUTE_WHEN = a("execute_when");
    public static final QName Q_ATT_OUTPUT_FILENAME = a("output_filename");
    public static final QName Q_ATT_SOURCE = a("source");
    public static final QName Q_ATT_DEST = a("dest");
    public static final QName Q_ATT_GENTLE = a("gentle");
    public static final QName Q_ATT_RED = a("red");
    public static final QName Q_ATT_QUEUE_IN_BYTES = a("queue_in_bytes");
    public static final QName Q_ATT_LIMIT = a("limit");
    public static final QName Q_ATT_MAXTRESH = a("maxthresh");
    public static final QName Q_ATT_TRESH = a("thresh");
    public static final QName Q_ATT_LINTERM = a("linterm");
    public static final QName Q_ATT_Q_WEIGHT = a("q_weight");
    public static final QName Q_ATT_ORDER_NUMBER = a("order_number");
    public static final QName Q_ATT_BARRIER_SEGMENT_ORDER_NUMBER = a("barrier_segment_order_number");
    public static final QName Q_ATT_TAG = a("tag");
    public static final QName Q_ATT_CORES = a("cores");
    public static final QName Q_ATT_RAM = a("ram");
    public static final QName Q_ATT_DISK = a("disk");
    public static final QName Q_ATT_TYPE_SLOTS = a("type_slots");
    public static final QName Q_ATT_PROXY = a("proxy");
    public static final QName Q_ATT_FOR = a("for");

    // emulab / ProtoGENI extensions
    public static final QName Q_NODE_VNODE = new QName(NS_EMULAB, "vnode", "emulab");
    public static final QName Q_ROUTABLE_CONTROL_IP = new QName(NS_EMULAB, "routable_control_ip", "emulab");
    public static final QName Q_XEN = new QName(NS_EMULAB, "xen", "emulab");
    public static final QName Q_NODE_TYPE = new QName(NS_EMULAB, "node_type", "emulab");
    public static final QName Q_VLAN_TAGGING = new QName(NS_EMULAB, "vlan_tagging", "emulab");
    public static final QName Q_NOMAC_LEARNING = new QName(NS_EMULAB, "nomac_learning", "emulab");
    public static final QName Q_BEST_EFFORT = new QName(NS_EMULAB, "best_effort", "emulab");
    public static final QName Q_LINK_MULTIPLEXING = new QName(NS_EMULAB, "link_multiplexing", "emulab");
    public static final QName Q_INTERSWITCH = new QName(NS_EMULAB, "interswitch", "emulab");
    public static final QName Q_ROUTABLE_POOL = new QName(NS_EMULAB, "routable_pool", "emulab");
    public static final QName Q_ROUTABLE_POOL_IPV4 = new QName(NS_EMULAB, "ipv4", "emulab");
    public static final QName Q_ROUTABLE_ADDRESSES = new QName(NS_EMULAB, "routable_addresses", "emulab");
    /**
     * Distinct from Q_AVAILABLE despite the same local part, because the namespaces differ.
     */
    public static final QName Q_ROUTABLE_AVAILABLE = new QName(NS_EMULAB, "available", "emulab");
    public static final QName Q_ROUTABLE_CONFIGURED = new QName(NS_EMULAB, "configured", "emulab");
    public static final QName Q_MULTIPLEX_FACTOR = new QName(NS_EMULAB, "multiplex_factor", "emulab");
    /**
     * Pipe and shaping elements share NS_DELAY and the delay prefix.
     */
    public static final QName Q_SLIVER_TYPE_SHAPING = new QName(NS_DELAY, "sliver_type_shaping", "delay");
    public static final QName Q_PIPE = new QName(NS_DELAY, "pipe", "delay");
    public static final QName Q_FLACK_NODE_INFO = new QName(NS_FLACK, "node_info", "flack");
    public static final QName Q_SHARED_VLAN = new QName(NS_SHARED_VLAN, "link_shared_vlan", "sharedvlan");
    public static final QName Q_STITCHING = new QName(NS_STITCH, "stitching", "stitch");
    public static final QName Q_OPENFLOW_DATAPATH = new QName(NS_OPENFLOW, "datapath", "openflow");
    public static final QName Q_OPENFLOW_SLIVER = new QName(NS_OPENFLOW, "sliver", "openflow");
    /**
     * The lease, lease_ref and channel names share NS_LEASE and the ol prefix.
     */
    public static final QName Q_LEASE = new QName(NS_LEASE, "lease", "ol");
    public static final QName Q_LEASE_REF = new QName(NS_LEASE, "lease_ref", "ol");
    public static final QName Q_CHANNEL = new QName(NS_LEASE, "channel", "ol");
    public static final QName Q_SSH_PROXY = new QName(NS_SSH_PROXY, "proxy", "sshproxy");

    // own extensions
    public static final QName Q_JFED_LOCATION = new QName(NS_JFED, "location", "jfed");
    public static final QName Q_JFED_ANSIBLE_GROUP = new QName(NS_JFED, "ansible_group", "jfed");
    public static final QName Q_JFED_AUTO_SHARE_LAN = new QName(NS_JFED, "auto_share_lan", "jfed");
    public static final QName Q_JFED_ANSIBLE = new QName(NS_JFED, "ansible", "jfed");
    public static final QName Q_JFED_EXECUTE_PLAYBOOK = new QName(NS_JFED, "execute_playbook", "jfed");
    public static final QName Q_JFED_DISTRIBUTE_SSH_KEYPAIR = new QName(NS_JFED, "distribute_ssh_keypair", "jfed");
    /**
     * Built with a, so this is a no-namespace attribute although it sits among the extension
     * names.
     */
    public static final QName Q_JFED_FINISHED_FILE = a("finished_file");
    public static final QName Q_JFEDSSH_USER_SSH_KEYS = new QName(NS_JFED_SSH, "user-ssh-keys", "jfedssh");
    /**
     * Equal to Q_ATT_USER, since both are user in no namespace and the prefix plays no part in
     * equality.
     */
    public static final QName Q_JFEDSSH_USER = a("user");
    public static final QName Q_JFEDSSH_KEY = new QName(NS_JFED_SSH, "sshkey", "jfedssh");
    /**
     * The command extension names share NS_JFED_COMMAND and the jfedcmd prefix, so the same prefix
     * is declared for each of them.
     */
    public static final QName Q_JFEDCOMMAND_EXP_BARRIER_SEG = new QName(NS_JFED_COMMAND, "barrier_segment", "jfedcmd");
    public static final QName Q_JFEDCOMMAND_EXP_COMMAND = new QName(NS_JFED_COMMAND, "command", "jfedcmd");
    /**
     * A second element name in the same namespace, matched by its own local part
     * experimentCommand.
     */
    public static final QName Q_JFEDCOMMAND_EXP_COMMAND_OLDERROR = new QName(NS_JFED_COMMAND, "experimentCommand", "jfedcmd");
    public static final QName Q_JFEDCOMMAND_COMMAND = new QName(NS_JFED_COMMAND, "command_text", "jfedcmd");
    public static final QName Q_JFEDCOMMAND_DURATION = new QName(NS_JFED_COMMAND, "duration", "jfedcmd");
    public static final QName Q_JFEDCOMMAND_STARTING_TIME = new QName(NS_JFED_COMMAND, "starting_time", "jfedcmd");
    public static final QName Q_JFEDCOMMAND_TIME = new QName(NS_JFED_COMMAND, "time", "jfedcmd");
    public static final QName Q_GEANT_TESTBED = new QName(NS_JFED_GTS, "geant_testbed", "gts");
    public static final QName Q_GEANT_VPN = new QName(NS_JFED_GTS, "vpn", "gts");
    public static final QName Q_GEANT_WEB_VNC = new QName(NS_JFED_GTS, "web_vnc", "gts");
    /**
     * Differs from Q_DISK_IMAGE only by namespace.
     */
    public static final QName Q_BONFIRE_DISK_IMAGE = new QName(NS_JFED_BONFIRE, "disk_image", "bonfire");
    public static final QName Q_BONFIRE_LAN = new QName(NS_JFED_BONFIRE, "lan", "bonfire");
    /**
     * Same namespace as the Compute root element, written with the occi prefix.
     */
    public static final QName Q_OCCI_TYPE = new QName(NS_OCCI, "type", "occi");
    public static final QName Q_OCCI_DESCRIPTION = new QName(NS_OCCI, "description", "occi");
}
