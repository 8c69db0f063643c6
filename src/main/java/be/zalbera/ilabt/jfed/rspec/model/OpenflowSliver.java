package be.zalbera.ilabt.jfed.rspec.model;

import be.zalbera.ilabt.jfed.rspec.parser.ExtraXml;

/** An openflow sliver element of an RSpec, kept as the XML it was read from. */
public interface OpenflowSliver {
    ExtraXml getXml();
}
