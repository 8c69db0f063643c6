/*
 * Supplies URIs for JSON-LD objects that the UriTool asks it to complete. Only speaks-for
 * credential builders receive one. Their URI is built from the URN of the user being spoken for:
 * the encoded top-level authority without sub-authority, a slash, then the encoded resource name,
 * resolved by the UriTool for the SpeaksForCredential type. Other builders are left untouched, and
 * addDerivedUri adds nothing.
 */
package be.zalbera.ilabt.jfed.restapi;

import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredential;
import be.zalbera.ilabt.jfed.restapi.json.SpeaksForCredentialBuilder;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.util.jsonld.UriTool;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectBuilder;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JFedRestDerivedUriGenerator implements UriTool.DerivedUriGenerator {
    private static final Logger LOG = LoggerFactory.getLogger(JFedRestDerivedUriGenerator.class);

    @Override
    public void addDerivedUri(JsonLdObjectBuilder builder, UriTool uriTool) {
        //none
    }
        
    @Override
    public void addForeignUri(JsonLdObjectBuilder builder, UriTool uriTool) {
        if (builder instanceof SpeaksForCredentialBuilder) {
            final SpeaksForCredentialBuilder speaksForCredentialBuilder = (SpeaksForCredentialBuilder)builder;
            final GeniUrn speakingFor = speaksForCredentialBuilder.getSpeakingFor();
            
            // Without a spoken-for user no URI is set and only a warning is logged.
            if (speakingFor == null)
                LOG.warn("addDerivedUri called on ServerGlimpseBuilder without Server ID");
            else {
                URI uri = uriTool.getUriUsingFedmonObject(SpeaksForCredential.class, 
                        speakingFor.getEncodedTopLevelAuthority_withoutSubAuth()
                        + "/" + speakingFor.getEncodedResourceName());
                speaksForCredentialBuilder.setUri(uri);
            }
        }
    }
}
