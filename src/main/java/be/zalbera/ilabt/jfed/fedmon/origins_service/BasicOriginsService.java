package be.zalbera.ilabt.jfed.fedmon.origins_service;

import be.zalbera.ilabt.jfed.fedmon.origins_service.util.EmailSender;
import be.zalbera.ilabt.jfed.testing.shared.AutomatedTestExternalExecutableLocations;
import be.zalbera.ilabt.jfed.fedmon.webapi.client.FedmonWebApiClient;

// NOTE: OriginsService implementors should not have a method to get FedmonWebApiClientConfig, since it contains the private key of the user which is not needed here...
// They should get a FedmonWebApiClient, or more specific the actual webapi client they implement.
public interface BasicOriginsService {

    FedmonWebApiClient getFedmonWebApiClient();

    /**
     * Gives access to the debug flags, the proxy settings and the raw properties loaded from the
     * config file.
     */
    BasicOriginsServiceConfigIface getConfig();

    ResultUploader getResultUploader();

    /** Sends the e-mails of the test runners (a sender that sends nothing when no valid mail settings are configured). */
    EmailSender getEmailSender();

    /** Where the outside programs the tests run (fping, ansible-playbook, ...) are found. */
    AutomatedTestExternalExecutableLocations getAutomatedTestExternalExecutableLocations();

}
