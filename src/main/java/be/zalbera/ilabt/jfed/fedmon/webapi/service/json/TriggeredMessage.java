/*
 * Holds one message the GUI shows at a chosen moment, as an immutable JSON-LD object that Jackson
 * builds through the annotated constructor and writes back out through the annotated getters. The
 * nested enums fix the allowed values for when the message fires, how it is styled and how often
 * it repeats. Null fields are left out of the JSON, an incoming "@context" key is skipped, and
 * equals, hashCode and toString all work over the same ten fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithId;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObject;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents one message that can be triggered by the GUI.
 */
@SuppressWarnings("unused")
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties("@context")
@JsonLdObjectsMetaData.JsonLdObjectInfo(
		pathName = "triggeredMessage",
		builderClass = TriggeredMessageBuilder.class,
		uriType = JsonLdObjectsMetaData.UriType.NONE,
		idType = JsonLdObjectsMetaData.IdType.PRIMARY)
public class TriggeredMessage extends BasicLdObject implements JsonLdObjectWithId<Integer> {
	/**
	 * Used only by toString, to record why the JSON conversion failed.
	 */
	private final static Logger LOG = LoggerFactory.getLogger(TriggeredMessage.class);

	/**
	 * Moments in the GUI at which a message can be triggered.
	 */
	public enum GuiTrigger {
		/**
		 * On login
		 */
		LOGIN,

		/**
		 * When startig experiment design
		 */
		DESIGN_EXPERIMENT,

		/**
		 * After selecting the server for running the experiment (like AM short name)
		 */
		SELECT_SERVER,

		/**
		 * After running an experiment and before prentending it has run
		 */
		RUN_EXPERIMENT,

		/**
		 * After opening a saved experiment and before pretending it has run
		 */
		RECOVER_EXPERIMENT,

		/**
		 * When running the ssh terminal
		 */
		SSH_TERMINAL_START,

		/**
		 * When exiting. MUST SHOW AND BLOCK!
		 */
		EXIT,
	}

	/**
	 * Jackson reads and writes these constants by name, so renaming one changes the JSON text, and
	 * by default Jackson rejects input that still carries the old name.
	 */
	public enum MessageType {
		WARNING,
		ERROR,
		INFO
	}

	/**
	 * This class only stores the chosen frequency; nothing here counts or limits how often a
	 * message is shown.
	 */
	public enum TriggerFrequency {
		/**
		 * daily: every day only once
		 */
		DAILY,

		/**
		 * Always show
		 */
		ALWAYS,

		/**
		 * Once, then never again
		 */
		ONCE,

		/**
		 * once per session (session=one open GUI)
		 */
		ONCE_PER_SESSION
	}

	/**
	 * Boxed, so it may be null; NON_NULL then drops it from the JSON, and equals treats two null
	 * ids as equal.
	 */
	private final Integer id;

	/**
	 * The moment in the GUI at which this message is triggered.
	 */
	private final GuiTrigger guiTrigger;
	private final Integer onlyTriggerForServer;//id of the proxy state
	/**
	 * Boolean rather than boolean: null means the flag was not given and is left out of the JSON
	 * rather than sent as false.
	 */
	private Boolean onlyTriggerOnProxyForJFedState;
	private Boolean onlyTriggerOnProxyForSshState;

	private final String title;
	private final String text;
	private final MessageType type;//warning, error, info
	private final TriggerFrequency frequency;//how often
	private final Boolean enableDoNotShowAgainButton;

	/**
	 * Jackson calls this constructor with each argument matched by its JSON property name; a
	 * property missing from the input arrives as null, and nothing here checks or defaults any
	 * value.
	 */
	@JsonCreator
	public TriggeredMessage(
			@JsonProperty("id") Integer id,
			@JsonProperty("guiTrigger") GuiTrigger guiTrigger,
			@JsonProperty("onlyTriggerForServer") Integer onlyTriggerForServer,
			@JsonProperty("onlyTriggerOnProxyForJFedState") Boolean onlyTriggerOnProxyForJFedState,
			@JsonProperty("onlyTriggerOnProxyForSshState") Boolean onlyTriggerOnProxyForSshState,
			@JsonProperty("title") String title,
			@JsonProperty("text") String text,
			@JsonProperty("type") MessageType type,
			@JsonProperty("frequency") TriggerFrequency frequency,
			@JsonProperty("enableDoNotShowAgainButton") Boolean enableDoNotShowAgainButton
	) {
		this.id = id;
		this.guiTrigger = guiTrigger;
		this.onlyTriggerForServer = onlyTriggerForServer;
		this.onlyTriggerOnProxyForJFedState = onlyTriggerOnProxyForJFedState;
		this.onlyTriggerOnProxyForSshState = onlyTriggerOnProxyForSshState;
		this.text = text;
		this.type = type;
		this.title = title;
		this.frequency = frequency;
		this.enableDoNotShowAgainButton = enableDoNotShowAgainButton;
	}

	/**
	 * Implements JsonLdObjectWithId<Integer>; the getter writes "id", the same name the
	 * constructor reads, so a JSON round trip keeps the id.
	 */
	@JsonProperty
	@Override
	public Integer getId() {
		return id;
	}

	@JsonProperty
	public GuiTrigger getGuiTrigger() {
		return guiTrigger;
	}

	@JsonProperty
	public Integer getOnlyTriggerForServer() {
		return onlyTriggerForServer;
	}

	@JsonProperty
	public Boolean getOnlyTriggerOnProxyForJFedState() {
		return onlyTriggerOnProxyForJFedState;
	}

	@JsonProperty
	public Boolean getOnlyTriggerOnProxyForSshState() {
		return onlyTriggerOnProxyForSshState;
	}

	@JsonProperty
	public String getTitle() {
		return title;
	}

	@JsonProperty
	public String getText() {
		return text;
	}

	@JsonProperty
	public MessageType getType() {
		return type;
	}

	@JsonProperty
	public TriggerFrequency getFrequency() {
		return frequency;
	}

	@JsonProperty
	public Boolean getEnableDoNotShowAgainButton() {
		return enableDoNotShowAgainButton;
	}

	/**
	 * Equal only for exactly the same class with all ten fields matching; boxed values compare
	 * with equals and null matches only null, while enum fields compare by identity, which is
	 * exact because each constant exists once.
	 */
	@SuppressWarnings("SimplifiableIfStatement")
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		TriggeredMessage that = (TriggeredMessage) o;

		if (enableDoNotShowAgainButton != null ? !enableDoNotShowAgainButton.equals(that.enableDoNotShowAgainButton) : that.enableDoNotShowAgainButton != null)
			return false;
		if (frequency != that.frequency) return false;
		if (guiTrigger != that.guiTrigger) return false;
		if (id != null ? !id.equals(that.id) : that.id != null)
			return false;
		if (onlyTriggerForServer != null ? !onlyTriggerForServer.equals(that.onlyTriggerForServer) : that.onlyTriggerForServer != null)
			return false;
		if (onlyTriggerOnProxyForJFedState != null ? !onlyTriggerOnProxyForJFedState.equals(that.onlyTriggerOnProxyForJFedState) : that.onlyTriggerOnProxyForJFedState != null)
			return false;
		if (onlyTriggerOnProxyForSshState != null ? !onlyTriggerOnProxyForSshState.equals(that.onlyTriggerOnProxyForSshState) : that.onlyTriggerOnProxyForSshState != null)
			return false;
		if (text != null ? !text.equals(that.text) : that.text != null)
			return false;
		if (title != null ? !title.equals(that.title) : that.title != null)
			return false;
		if (type != that.type) return false;

		return true;
	}

	/**
	 * Folds the same ten fields as equals into one int, multiplying by 31 at each step and adding
	 * 0 for null, so equal messages always hash alike; overflow simply wraps.
	 */
	@Override
	public int hashCode() {
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (guiTrigger != null ? guiTrigger.hashCode() : 0);
		result = 31 * result + (onlyTriggerForServer != null ? onlyTriggerForServer.hashCode() : 0);
		result = 31 * result + (onlyTriggerOnProxyForJFedState != null ? onlyTriggerOnProxyForJFedState.hashCode() : 0);
		result = 31 * result + (onlyTriggerOnProxyForSshState != null ? onlyTriggerOnProxyForSshState.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (text != null ? text.hashCode() : 0);
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + (frequency != null ? frequency.hashCode() : 0);
		result = 31 * result + (enableDoNotShowAgainButton != null ? enableDoNotShowAgainButton.hashCode() : 0);
		return result;
	}

	/**
	 * Pretty-prints this message as JSON with a fresh ObjectMapper on each call, so the output
	 * follows the NON_NULL rule and the getter annotations. If Jackson fails, the error is logged
	 * and its message is returned inside the string, so toString itself does not throw.
	 */
	@Override
	public String toString() {
		ObjectMapper mapper = new ObjectMapper();
		try {
			return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
		} catch (JsonProcessingException e) {
			LOG.error("Exception converting " + getClassName() + " to JSON", e);
			return "Exception converting " + getClassName() + " to JSON: " + e.getMessage();
		}
	}
}
