package be.zalbera.jfed.gts_highlevel.model;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A resource made of other resources (an instance of a composite type); listed among the resources.
 */
@XmlRootElement(name = "composite")
public class GtsXmlComposite extends GtsXmlResource {
}
