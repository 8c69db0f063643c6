/*
 * Holds an openflow datapath's name, dpid and type, plus the parsed XML it was read from so that
 * XML can be written back unchanged. The copy constructor keeps that XML only when the source is
 * itself a BasicOpenflowDataPath. From any other implementation the copy gets null XML.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.OpenflowDataPath;
import be.zalbera.ilabt.jfed.rspec.parser.EventListExtraXml;
import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

/** An openflow datapath; the XML it was read from is kept and written back as is. */
public class BasicOpenflowDataPath implements OpenflowDataPath {
    private final ExtraXml originalXml;
    private final String name;
    private final String dpid;
    private final String type;

    public BasicOpenflowDataPath(EventListExtraXml originalXml, String name, String dpid, String type) {
        this.originalXml = originalXml;
        this.name = name;
        this.dpid = dpid;
        this.type = type;
    }

    public BasicOpenflowDataPath(OpenflowDataPath orig) {
        // The field is only ever set through the first constructor's EventListExtraXml parameter,
        // so this cast matches what was stored.
        this(orig instanceof BasicOpenflowDataPath ? (EventListExtraXml) ((BasicOpenflowDataPath) orig).originalXml : null,
                orig.getName(), orig.getDpid(), orig.getType());
    }

    public ExtraXml getOriginalXml() { return originalXml; }
    @Override public String getName() { return name; }
    @Override public String getDpid() { return dpid; }
    @Override public String getType() { return type; }
}
