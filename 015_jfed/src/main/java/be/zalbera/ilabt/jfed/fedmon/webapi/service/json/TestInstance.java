/*
 * Describes a configured test as a Jackson-mapped bean: ids, names, enabled and restart flags,
 * frequency, next and last run times, a string parameter map, last result ids and an active task
 * id. Several getters give the JSON key a lowercase or snake_case name that differs from the
 * field. The typed parameter accessors read the map, fall back to a TestDefinition default when a
 * key is absent or maps to null, and then convert the text to Boolean, Integer or Long.
 * isScheduled combines the enabled flag, the frequency and nextRun against Clock to decide whether
 * the test is due. The "@type" property is checked on input in the same way as in Task.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.jfed.fedmon.util.Clock;
import be.zalbera.ilabt.jfed.util.TextUtil;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Null fields are left out of the JSON output.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestInstance {
  /**
   * Shared by the number parsers and by toString to log failures.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TestInstance.class);

  private URI uri;
  private Integer id;
  private String name;
  private String testDefinitionName;
  private String testVersion;
  private Boolean enabled;
  private Boolean allowRestart;
  private Frequency frequency;
  private Timestamp nextRun;
  private Timestamp lastRun;
  private Map<String, String> parameters;
  private Long lastResultId;
  private Long lastResultIdExcludingCancelled;
  private Long activeTaskId;

  public TestInstance(){
  }
  
  /**
   * The parameters map is stored by reference, so later changes to the caller's map show through
   * getParameter.
   */
  public TestInstance(Integer id, String name, String testDefinitionName, String testVersion, Boolean enabled, Boolean allowRestart, Frequency frequency, Timestamp nextRun, Timestamp lastRun, Map<String, String> parameters, Long lastResultId, Long lastResultIdExcludingCancelled, Long activeTaskId){
    
    this.id = id;
    this.name = name;
    this.testDefinitionName = testDefinitionName;
    this.testVersion = testVersion;
    this.enabled = enabled;
    this.allowRestart = allowRestart;
    this.frequency = frequency;
    this.nextRun = nextRun;
    this.lastRun = lastRun;
    this.parameters = parameters;
    this.lastResultId = lastResultId;
    this.lastResultIdExcludingCancelled = lastResultIdExcludingCancelled;
    this.activeTaskId = activeTaskId;
    
  }
  
  /**
   * Same as the constructor above, but id and uri stay null.
   */
  public TestInstance(String name, String testDefinitionName, String testVersion, Boolean enabled, Boolean allowRestart, Frequency frequency, Timestamp nextRun, Timestamp lastRun, Map<String, String> parameters, Long lastResultId, Long lastResultIdExcludingCancelled, Long activeTaskId) {
    this.name = name;
    this.testDefinitionName = testDefinitionName;
    this.testVersion = testVersion;
    this.enabled = enabled;
    this.allowRestart = allowRestart;
    this.frequency = frequency;
    this.nextRun = nextRun;
    this.lastRun = lastRun;
    this.parameters = parameters;
    this.lastResultId = lastResultId;
    this.lastResultIdExcludingCancelled = lastResultIdExcludingCancelled;
    this.activeTaskId = activeTaskId;
  }
  
  @JsonProperty
  public Integer getId() {
    return id;
  }
  
  @JsonProperty
  public String getName() {
    return name;
  }

  /**
   * The JSON key is "testdefinition", not the field name. The other renamed keys below work the
   * same way.
   */
  @JsonProperty("testdefinition")
  public String getTestDefinitionName(){
    return testDefinitionName;
  }

  @JsonProperty("testversionname")
  public String getTestVersion(){
    return testVersion;
  }

  @JsonProperty
  public Boolean getEnabled() {
    return enabled;
  }

  @JsonProperty("allow_restart")
  public Boolean getAllowRestart() {
    return allowRestart;
  }

  @JsonProperty
  public Frequency getFrequency() {
    return frequency;
  }

  @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
  @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
  @JsonProperty("nextrun")
  public Timestamp getNextRun() {
    return nextRun;
  }

  @JsonSerialize(using = JsonTimeStampRFC3339Serializer.class)
  @JsonDeserialize(using = JsonTimeStampRFC3339Deserializer.class)
  @JsonProperty("lastrun")
  public Timestamp getLastRun() {
    return lastRun;
  }
  
  @JsonProperty
  public Map<String, String> getParameters() {
    return parameters;
  }

  @JsonProperty
  public void setParameters(Map<String, String> parameters) {
    this.parameters = parameters;
  }

  @JsonProperty("last_result_id")
  public Long getLastResultId() {
    return lastResultId;
  }

  @JsonProperty("last_result_id_excluding_cancelled")
  public Long getLastResultIdExcludingCancelled() {
    return lastResultIdExcludingCancelled;
  }

  @JsonProperty("active_task_id")
  public Long getActiveTaskId(){
    return activeTaskId;
  }
  
  @JsonProperty("@id")
  public URI getUri() {
    return uri;
  }

  public void setUri(URI uri) {
    this.uri = uri;
  }

  @JsonProperty("@type")
  public String getClassName() {
    return this.getClass().getSimpleName();
  }

  @JsonProperty("@type")
  private void setClassName(String className) {
    if (!(this.getClass().getSimpleName()).equals(className))
      throw new IllegalArgumentException("@type must be " + this.getClass().getSimpleName());
  }

  /**
   * Returns null for a key that is not in the map. A null parameters map throws
   * NullPointerException.
   */
  @JsonIgnore
  public String getParameter(String name) {
    return parameters.get(name);
  }
  /**
   * Returns null when the key is absent, so callers can tell a missing value from one that
   * converts to false.
   */
  @JsonIgnore
  public Boolean getBooleanParameter(String name) {
    String raw=parameters.get(name);
    if (raw==null)
      return null;
    return TextUtil.objectToBoolean(raw);
  }

  /**
   * The instance's own value wins. The definition default is used only when the map gives null,
   * and with a null testDefinition the result can still be null.
   */
  @JsonIgnore
  public String getParameterOrDefault(String name, TestDefinition testDefinition){
    String res=parameters.get(name);
    if (testDefinition!=null && res==null) {
      return testDefinition.getParameterDefault(name);
    }
    return res;
  }

  /**
   * Uses the same lookup order as getParameterOrDefault and keeps its null result when neither
   * source has the key.
   */
  @JsonIgnore
  public Boolean getBooleanParameterOrDefault(String name, TestDefinition testDefinition){
    String raw=getParameterOrDefault(name, testDefinition);
    if (raw==null)
      return null;
    return TextUtil.objectToBoolean(raw);
  }

  /**
   * A value that cannot be parsed is logged and throws, so it is not read as a missing value. For
   * example, " 5" fails because parseInt does not trim. "3000000000" overflows int and also throws,
   * while the Long variant accepts it.
   */
  @JsonIgnore
  public Integer getIntegerParameterOrDefault(String name, TestDefinition testDefinition){
    String raw=getParameterOrDefault(name, testDefinition);
    if (raw==null)
      return null;
    try {
      return Integer.parseInt(raw);
    } catch (NumberFormatException e) {
      LOG.error("Error parsing integer parameter \"" + name + "\": \"" + raw + "\"", e);
      throw new IllegalStateException("Parameter " + name + " is not a parsable Integer but the String \"" + raw + "\"", e);
    }
  }

  /**
   * Same contract as the Integer variant but with the long range. "3000000000" parses here, while
   * "12L" or " 7" still log and throw IllegalStateException with the NumberFormatException as
   * cause.
   */
  @JsonIgnore
  public Long getLongParameterOrDefault(String name, TestDefinition testDefinition){
    String raw=getParameterOrDefault(name, testDefinition);
    if (raw==null)
      return null;
    try {
      return Long.parseLong(raw);
    } catch (NumberFormatException e) {
      LOG.error("Error parsing Long parameter \""+name+"\": \""+raw+"\"",e);
      throw new IllegalStateException("Parameter "+name+" is not a parsable Long but the String \""+raw+"\"",e);
    }
  }

  /**
   * A null flag counts as disabled, so isEnabled and isDisabled always return opposite values.
   */
  @JsonIgnore
  public boolean isEnabled() {
    if (enabled==null)
      return false;
    return enabled;
  }

  @JsonIgnore
  public boolean isDisabled() {
    if (enabled==null)
      return true;
    return !enabled;
  }

  /**
   * Example: enabled TRUE, a frequency that is not never, and nextRun 12:00:00.000 checked at
   * 12:00:00.001 gives true. Checked exactly at 12:00:00.000 it gives false.
   */
  @JsonIgnore
  public boolean isScheduled(){
    // A null or false flag stops here before the frequency is looked at.
    if (enabled!=Boolean.TRUE)
      return false;

    if (frequency==null)
      return false;

    // A frequency whose isNever() is true is never due, whatever nextRun holds.
    if (frequency.isNever())
      return false;

    // enabled, has frequency, not "never"
    if (nextRun!=null) {
      long next=nextRun.getTime();
      // The comparison is strict, so the test becomes due only after nextRun has passed.
      return (next < Clock.currentTimeMillis());

    }

    // there is no nextrun time, so should run now
    return true;
  }
  
  /**
   * A subclass instance never equals a TestInstance. All fourteen fields are compared, and the
   * parameters maps are compared by their entries.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    TestInstance that = (TestInstance) o;

    if (allowRestart != null ? !allowRestart.equals(that.allowRestart) : that.allowRestart != null) return false;
    if (enabled != null ? !enabled.equals(that.enabled) : that.enabled != null) return false;
    if (frequency != null ? !frequency.equals(that.frequency) : that.frequency != null) return false;
    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (lastResultId != null ? !lastResultId.equals(that.lastResultId) : that.lastResultId != null) return false;
    if (lastResultIdExcludingCancelled != null ? !lastResultIdExcludingCancelled.equals(that.lastResultIdExcludingCancelled) : that.lastResultIdExcludingCancelled != null)
      return false;
    if (activeTaskId != null ? !activeTaskId.equals(that.activeTaskId) : that.activeTaskId != null)
      return false;
    if (lastRun != null ? !lastRun.equals(that.lastRun) : that.lastRun != null) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (nextRun != null ? !nextRun.equals(that.nextRun) : that.nextRun != null) return false;
    if (parameters != null ? !parameters.equals(that.parameters) : that.parameters != null) return false;
    if (testDefinitionName != null ? !testDefinitionName.equals(that.testDefinitionName) : that.testDefinitionName != null)
      return false;
    if (testVersion != null ? !testVersion.equals(that.testVersion) : that.testVersion != null) return false;
    if (uri != null ? !uri.equals(that.uri) : that.uri != null) return false;

    return true;
  }

  /**
   * Combines the same fourteen fields as equals, keeping equal instances on equal hash codes.
   */
  @Override
  public int hashCode() {
    int result = uri != null ? uri.hashCode() : 0;
    result = 31 * result + (id != null ? id.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (testDefinitionName != null ? testDefinitionName.hashCode() : 0);
    result = 31 * result + (testVersion != null ? testVersion.hashCode() : 0);
    result = 31 * result + (enabled != null ? enabled.hashCode() : 0);
    result = 31 * result + (allowRestart != null ? allowRestart.hashCode() : 0);
    result = 31 * result + (frequency != null ? frequency.hashCode() : 0);
    result = 31 * result + (nextRun != null ? nextRun.hashCode() : 0);
    result = 31 * result + (lastRun != null ? lastRun.hashCode() : 0);
    result = 31 * result + (parameters != null ? parameters.hashCode() : 0);
    result = 31 * result + (lastResultId != null ? lastResultId.hashCode() : 0);
    result = 31 * result + (lastResultIdExcludingCancelled != null ? lastResultIdExcludingCancelled.hashCode() : 0);
    result = 31 * result + (activeTaskId != null ? activeTaskId.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    ObjectMapper mapper = new ObjectMapper();
    try {
      return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(this);
    } catch (JsonProcessingException e) {
      LOG.error("Exception converting TestInstance "+this.getId()+" to JSON",e);
      return "Exception converting TestInstance "+this.getId()+" to JSON: "+e.getMessage();
    }
  }
}
