/*
 * Delegates to AnyCredential.createAutoDetect, so the credential type is detected from the string
 * itself. Parse failures surface as CredentialException.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;

public class SpeakForCredentialParserImpl implements SpeakForCredentialParser {
    @Override
    public AnyCredential parse(String comment, String speaksForCredentialString) throws CredentialException {
        return AnyCredential.createAutoDetect(comment, speaksForCredentialString);
    }
}
