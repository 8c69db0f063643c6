/*
 * Contract for turning a speaks-for credential string, with a descriptive comment, into a parsed
 * credential.
 */
package be.zalbera.ilabt.jfed.restapi.resource;

import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.CredentialException;

public interface SpeakForCredentialParser {
    AnyCredential parse(String comment, String speaksForCredentialString) throws CredentialException;
}
