/*
 * Describes a testbed as a Jackson JSON object, mapping each field to a fixed property name such
 * as "shortname", "ping_host" or "interface". The "@type" property is always written as the
 * runtime class's simple name. When "@type" is read from JSON it must match that name. The "@id"
 * property comes from a uri that the constructor does not take and that only setUri assigns.
 * createMinimized gives a copy that keeps just the identifying fields, equals and hashCode cover
 * all fifteen fields, and toString renders the object as pretty-printed JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With NON_NULL, null fields are left out of the output, so unset fields and every field cleared
 * by createMinimized never appear as JSON nulls.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Testbed {
	private static final Logger LOG = LoggerFactory.getLogger(Testbed.class);
	
	private String shortName;
	private String longName;
	private String iface;
	private String pingHost;
	private String info;
	private String help;
	private String componentManager;
	private String otrsName;
	private String organisationName;
	private String organisationUrl;
	private String description;
	private String geniId;
	private URI geniHref;
	private List<String> categories;
	
	private URI uri;

	public Testbed() {
	}

	public Testbed(String shortName, String longName, String iface, String pingHost, String info, String help, String componentManager, String otrsName, String organisationName, String organisationUrl, String description, String geniId, URI geniHref, List<String> categories) {
		this.shortName = shortName;
		this.longName = longName;
		this.iface = iface;
		this.pingHost = pingHost;
		this.info = info;
		this.help = help;
		this.componentManager = componentManager;
		this.otrsName = otrsName;
		this.organisationName = organisationName;
		this.organisationUrl = organisationUrl;
		this.description = description;
		this.geniId = geniId;
		this.geniHref = geniHref;
		this.categories = categories;
	}

	@JsonProperty("shortname")
	public String getShortName() {
		return shortName;
	}
	/**
	 * Returns the same value as getShortName but is hidden from JSON, so the short name is written
	 * only once; toString uses it to label error messages.
	 */
	@JsonIgnore
	public String getId() {
		return shortName;
	}

	@JsonProperty("longname")
	public String getLongName() {
		return longName;
	}

	@JsonProperty("interface")
	public String getIface() {
		return iface;
	}

	@JsonProperty("ping_host")
	public String getPingHost() {
		return pingHost;
	}

	@JsonProperty
	public String getInfo() {
		return info;
	}

	@JsonProperty
	public String getHelp() {
		return help;
	}

	@JsonProperty("component_manager")
	public String getComponentManager() {
		return componentManager;
	}

	@JsonProperty("otrs_name")
	public String getOtrsName() {
		return otrsName;
	}

	@JsonProperty("organisation_name")
	public String getOrganisationName() {
		return organisationName;
	}

	@JsonProperty("organisation_url")
	public String getOrganisationUrl() {
		return organisationUrl;
	}

	@JsonProperty
	public String getDescription() {
		return description;
	}

	@JsonProperty("geni_id")
	public String getGeniId() {
		return geniId;
	}

	@JsonProperty("geni_href")
	public URI getGeniHref() {
		return geniHref;
	}

	@JsonProperty
	public List<String> getCategories() {
		return categories;
	}

	@JsonProperty("@id")
	public URI getUri() {
		return uri;
	}

	public void setUri(URI uri) {
		this.uri = uri;
	}
	
	/**
	 * Uses the runtime class, so a subclass instance is written with its own simple name rather
	 * than "Testbed".
	 */
	@JsonProperty("@type")
	public String getClassName() {
		return this.getClass().getSimpleName();
	}
	
	@JsonProperty("@type")
	private void setClassName(String className) {
		if (!this.getClass().getSimpleName().equals(className))
			throw new IllegalArgumentException("@type must be "+this.getClass().getSimpleName());
	}
	
	public Testbed createMinimized() {
		Testbed res = new Testbed(shortName, null,null,null,null,null,componentManager, null,null,null,null,geniId,null,null);
		return res;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		
		Testbed testbed = (Testbed) o;
		
		if (categories != null ? !categories.equals(testbed.categories) : testbed.categories != null) return false;
		if (componentManager != null ? !componentManager.equals(testbed.componentManager) : testbed.componentManager != null)
			return false;
		if (description != null ? !description.equals(testbed.description) : testbed.description != null)
			return false;
		if (geniHref != null ? !geniHref.equals(testbed.geniHref) : testbed.geniHref != null) return false;
		if (geniId != null ? !geniId.equals(testbed.geniId) : testbed.geniId != null) return false;
		if (help != null ? !help.equals(testbed.help) : testbed.help != null) return false;
		if (iface != null ? !iface.equals(testbed.iface) : testbed.iface != null) return false;
		if (info != null ? !info.equals(testbed.info) : testbed.info != null) return false;
		if (longName != null ? !longName.equals(testbed.longName) : testbed.longName != null) return false;
		if (organisationName != null ? !organisationName.equals(testbed.organisationName) : testbed.organisationName != null)
			return false;
		if (organisationUrl != null ? !organisationUrl.equals(testbed.organisationUrl) : testbed.organisationUrl != null)
			return false;
		if (otrsName != null ? !otrsName.equals(testbed.otrsName) : testbed.otrsName != null) return false;
		if (pingHost != null ? !pingHost.equals(testbed.pingHost) : testbed.pingHost != null) return false;
		if (shortName != null ? !shortName.equals(testbed.shortName) : testbed.shortName != null) return false;
		if (uri != null ? !uri.equals(testbed.uri) : testbed.uri != null) return false;
		
		return true;
	}

	@Override
	public int hashCode() {
		int result = shortName != null ? shortName.hashCode() : 0;
		result = 31 * result + (longName != null ? longName.hashCode() : 0);
		result = 31 * result + (iface != null ? iface.hashCode() : 0);
		result = 31 * result + (pingHost != null ? pingHost.hashCode() : 0);
		result = 31 * result + (info != null ? info.hashCode() : 0);
		result = 31 * result + (help != null ? help.hashCode() : 0);
		result = 31 * result + (componentManager != null ? componentManager.hashCode() : 0);
		result = 31 * result + (otrsName != null ? otrsName.hashCode() : 0);
		result = 31 * result + (organisationName != null ? organisationName.hashCode() : 0);
		result = 31 * result + (organisationUrl != null ? organisationUrl.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (geniId != null ? geniId.hashCode() : 0);
		result = 31 * result + (geniHref != null ? geniHref.hashCode() : 0);
		result = 31 * result + (categories != null ? categories.hashCode() : 0);
		result = 31 * result + (uri != null ? uri.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting Testbed "+this.getId()+" to JSON", e);
			return "Exception converting Testbed "+this.getId()+" to JSON: "+e.getMessage();
		}
	}
	
}
