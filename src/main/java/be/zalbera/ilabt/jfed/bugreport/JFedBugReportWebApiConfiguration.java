/*
 * Holds the bug-report service's settings: the sender and recipient address lists, the OAuth
 * consumer settings and the Jira client settings. Each address setter stores the raw strings,
 * which the JSON-named getters return, and at once parses them into InternetAddress values exposed
 * through @JsonIgnore getters. A malformed address therefore raises AddressException when the
 * setting is set, not when mail is sent. The To and public To lists turn null into an empty list,
 * while a null From address or Jira list stays null. A factory passed to the base class maps its
 * read and admin roles to READ and ADMIN.
 */
package be.zalbera.ilabt.jfed.bugreport;

import be.zalbera.ilabt.jfed.fedmon.webapi.base.AbstractWebApiConfiguration;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JFedBugReportWebApiConfiguration
        extends AbstractWebApiConfiguration<JFedBugReportAccess>
        implements JFedBugReportWebApiConfigurationIface {
    private static final Logger LOG = LoggerFactory.getLogger(JFedBugReportWebApiConfiguration.class);

    // cached and unparsed value
    private String rawBugReportFrom;
    /**
     * Unlike the two To lists, this may stay null.
     */
    private List<String> rawBugReportJiraAddresses;
    private List<String> rawBugReportTos;
    private List<String> rawBugReportPublicTos;

    private String privateOAuthConsumerPemKey;
    private String oAuthConsumerCallbackUrl;
    private String oAuthConsumerKey;

    private String jiraBaseUrl;
    /**
     * Parsed forms, filled only by the matching raw setters.
     */
    private InternetAddress bugReportFrom;
    private List<InternetAddress> bugReportJiraAddresses;
    private List<InternetAddress> bugReportTos;
    private List<InternetAddress> bugReportPublicTos;
    private String jiraClientMethod;
    private String jiraClientUsername;
    private String jiraClientPassword;

    public JFedBugReportWebApiConfiguration() {
        // The anonymous factory tells the base class which enum constants stand for its read and
        // admin roles.
        super(JFedBugReportAccess.class, new BaseAccessEnumFactory<JFedBugReportAccess>() {
            @Override
            public JFedBugReportAccess getRead() {
                return JFedBugReportAccess.READ;
            }

            @Override
            public JFedBugReportAccess getAdmin() {
                return JFedBugReportAccess.ADMIN;
            }
        });
    }

    @Override
    protected JsonLdObjectsMetaData createJsonLdObjectsMetaData() {
        // JSON-LD metadata is looked up by the package name of BugReport.
        return JsonLdObjectsMetaData.getInstance(BugReport.class.getPackage().getName());
    }


    @Override
    @JsonProperty("bugReportFromAddress")
    public String getRawBugReportFrom() {
        return rawBugReportFrom;
    }

    @Override
    @JsonProperty("bugReportToAddresses")
    public List<String> getRawBugReportTos() {
        // A missing setting reads as an empty immutable list, so callers can iterate without a
        // null check.
        if (rawBugReportTos == null)
            return Collections.emptyList();
        else
            return rawBugReportTos;
    }

    @Override
    @JsonProperty("bugReportJiraAddresses")
    public List<String> getRawBugReportJiraAddresses() {
        // Unlike the To getters, this returns null when the setting is absent.
        return rawBugReportJiraAddresses;
    }

    @Override
    @JsonProperty("bugReportPublicToAddresses")
    public List<String> getRawBugReportPublicTos() {
        if (rawBugReportPublicTos == null)
            return Collections.emptyList();
        else
            return rawBugReportPublicTos;
    }

    @Override
    @JsonProperty("privateOAuthConsumerPemKey")
    public String getPrivateOAuthConsumerPemKey() {
        return privateOAuthConsumerPemKey;
    }

    @Override
    @JsonProperty("oAuthConsumerCallbackUrl")
    public String getOAuthConsumerCallbackUrl() {
        return oAuthConsumerCallbackUrl;
    }

    @Override
    @JsonProperty("oAuthConsumerKey")
    public String getOAuthConsumerKey() {
        return oAuthConsumerKey;
    }

    @JsonProperty("jiraBaseUrl")
    @Override
    public String getJiraBaseUrl() {
        return jiraBaseUrl;
    }

    @Override
    public String getJiraClientMethod() {
        return jiraClientMethod;
    }

    @Override
    public String getJiraClientUsername() {
        return jiraClientUsername;
    }

    @Override
    public String getJiraClientPassword() {
        return jiraClientPassword;
    }

    public void setJiraClientMethod(String jiraClientMethod) {
        this.jiraClientMethod = jiraClientMethod;
    }

    public void setJiraClientUsername(String jiraClientUsername) {
        this.jiraClientUsername = jiraClientUsername;
    }

    public void setJiraClientPassword(String jiraClientPassword) {
        this.jiraClientPassword = jiraClientPassword;
    }

    /**
     * A null address gives a null parsed sender.
     */
    public void setRawBugReportFrom(String rawBugReportFrom) throws AddressException {
        this.rawBugReportFrom = rawBugReportFrom;
        this.bugReportFrom = convertInternetAddress(rawBugReportFrom);
    }

    public void setRawBugReportJiraAddresses(List<String> rawBugReportJiraAddresses) throws AddressException {
        this.rawBugReportJiraAddresses = rawBugReportJiraAddresses;
        this.bugReportJiraAddresses = rawBugReportJiraAddresses == null ? null : convertInternetAddressList(rawBugReportJiraAddresses);
    }

    public void setRawBugReportTos(List<String> rawBugReportTos) throws AddressException {
        // Null is turned into an empty list before parsing, so once this setter has run
        // bugReportTos is an empty ArrayList, never null.
        this.rawBugReportTos = (rawBugReportTos == null ? Collections.emptyList() : rawBugReportTos);
        this.bugReportTos = convertInternetAddressList(this.rawBugReportTos);
    }

    public void setRawBugReportPublicTos(List<String> rawBugReportPublicTos) throws AddressException {
        this.rawBugReportPublicTos = (rawBugReportPublicTos == null ? Collections.emptyList() : rawBugReportPublicTos);
        this.bugReportPublicTos = convertInternetAddressList(this.rawBugReportPublicTos);
    }

    public void setPrivateOAuthConsumerPemKey(String privateOAuthConsumerPemKey) {
        this.privateOAuthConsumerPemKey = privateOAuthConsumerPemKey;
    }

    /**
     * An explicit name is needed because Jackson's default naming for a getter such as
     * getOAuthConsumerKey lower-cases the leading capitals, giving "oauthConsumerKey".
     */
    @JsonProperty("oAuthConsumerCallbackUrl")
    public void setOAuthConsumerCallbackUrl(String oAuthConsumerCallbackUrl) {
        this.oAuthConsumerCallbackUrl = oAuthConsumerCallbackUrl;
    }

    @JsonProperty("oAuthConsumerKey")
    public void setOAuthConsumerKey(String oAuthConsumerKey) {
        this.oAuthConsumerKey = oAuthConsumerKey;
    }

    public void setJiraBaseUrl(String jiraBaseUrl) {
        this.jiraBaseUrl = jiraBaseUrl;
    }

    @Override
    @JsonIgnore
    public InternetAddress getBugReportFrom() {
        return bugReportFrom;
    }

    @Override
    @JsonIgnore
    public List<InternetAddress> getBugReportTos() {
        // Returns null if setRawBugReportTos was never called, even though getRawBugReportTos
        // returns an empty list.
        return bugReportTos;
    }

    @Override
    @JsonIgnore
    public List<InternetAddress> getBugReportJiraAddresses() {
        return bugReportJiraAddresses;
    }

    @Override
    @JsonIgnore
    public List<InternetAddress> getBugReportPublicTos() {
        return bugReportPublicTos;
    }

    /**
     * InternetAddress(String) parses the text strictly and throws AddressException on bad syntax.
     */
    private static InternetAddress convertInternetAddress(@Nullable String address) throws AddressException {
        if (address == null)
            return null;
        return new InternetAddress(address);
    }

    /**
     * Keeps the input order. The first unparsable entry throws, and the partly built list is
     * discarded. An empty input gives an empty list.
     */
    private static List<InternetAddress> convertInternetAddressList(@Nonnull List<String> addresses)  throws AddressException {
        final List<InternetAddress> res = new ArrayList<>(addresses.size());
        for(String adminAddress: addresses) {
            res.add(new InternetAddress(adminAddress));
        }
        return res;
    }

}
