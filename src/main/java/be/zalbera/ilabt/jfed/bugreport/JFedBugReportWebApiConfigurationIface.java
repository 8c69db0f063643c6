/*
 * Declares the settings the bug-report wiring needs from a configuration. The raw string getters
 * carry JSON property names, and the parsed InternetAddress getters are @JsonIgnore so they are
 * not written back as JSON. The application's static wiring helper requires its configuration to
 * implement this interface together with the base web API configuration interface.
 */
package be.zalbera.ilabt.jfed.bugreport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.mail.internet.InternetAddress;

@JsonIgnoreProperties(ignoreUnknown = true)
public interface JFedBugReportWebApiConfigurationIface {
    @JsonProperty("bugReportFromAddress")
    String getRawBugReportFrom();

    @JsonProperty("bugReportToAddresses")
    List<String> getRawBugReportTos();

    @JsonProperty("bugReportJiraAddresses")
    List<String> getRawBugReportJiraAddresses();

    @JsonProperty("bugReportPublicToAddresses")
    List<String> getRawBugReportPublicTos();

    @JsonProperty("privateOAuthConsumerPemKey")
    String getPrivateOAuthConsumerPemKey();

    @JsonProperty("oAuthConsumerCallbackUrl")
    String getOAuthConsumerCallbackUrl();

    @JsonProperty("oAuthConsumerKey")
    String getOAuthConsumerKey();

    @JsonProperty("jiraBaseUrl")
    String getJiraBaseUrl();

    @JsonProperty("jiraClientMethod")
    String getJiraClientMethod();

    @JsonProperty("jiraClientUsername")
    String getJiraClientUsername();

    @JsonProperty("jiraClientPassword")
    String getJiraClientPassword();


    @JsonIgnore
    InternetAddress getBugReportFrom();

    @JsonIgnore
    List<InternetAddress> getBugReportTos();

    @JsonIgnore
    List<InternetAddress> getBugReportJiraAddresses();

    @JsonIgnore
    List<InternetAddress> getBugReportPublicTos();
}
