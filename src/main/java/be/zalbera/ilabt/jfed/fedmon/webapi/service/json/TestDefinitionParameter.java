/*
 * Holds one immutable parameter declaration of a test definition, read from and written to JSON by
 * Jackson with null properties left out. The constructor keeps every value as given, except a Map
 * default of a "TestEmailConfig" parameter, which it converts into a TestEmailConfig. equals and
 * hashCode cover all five fields.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Objects;

/**
 * Declaration of one parameter of a test definition (its name, type, description and default value).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TestDefinitionParameter {
    /**
     * Shared by all instances and used only for the conversion in the constructor.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String name;
    private final String type;
    private final String description;
    /**
     * This can be any value Jackson produces for the JSON default, such as a string, number, list
     * or map. For the "TestEmailConfig" type, a Map is turned into a TestEmailConfig.
     */
    private final Object defaultValue;
    private final Boolean required;

    /**
     * For example, type "TestEmailConfig" with a JSON object as default stores a TestEmailConfig.
     * The same object with any other type stays a Map. A default that is already a TestEmailConfig
     * is not a Map, so it is kept as it is.
     */
    @JsonCreator
    public TestDefinitionParameter(@JsonProperty("name") String name, @JsonProperty("type") String type,
                                   @JsonProperty("description") String description, @JsonProperty("defaultValue") Object defaultValue,
                                   @JsonProperty("required") Boolean required) {
        this.name = name;
        this.type = type;
        this.description = description;
        // the default of an e-mail parameter is an e-mail configuration (JSON gives a map)
        this.defaultValue = "TestEmailConfig".equals(type) && defaultValue instanceof Map
                ? MAPPER.convertValue(defaultValue, TestEmailConfig.class) : defaultValue;
        this.required = required;
    }

    @JsonProperty public String getName() { return name; }
    @JsonProperty public String getType() { return type; }
    @JsonProperty public String getDescription() { return description; }
    @JsonProperty public Object getDefaultValue() { return defaultValue; }
    @JsonProperty public Boolean getRequired() { return required; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets instances of subclasses compare equal to this class.
        if (!(o instanceof TestDefinitionParameter)) return false;
        TestDefinitionParameter p = (TestDefinitionParameter) o;
        // The default value is compared with its own equals, so a converted TestEmailConfig is
        // equal to another one only as far as TestEmailConfig.equals allows.
        return Objects.equals(name, p.name) && Objects.equals(type, p.type) && Objects.equals(description, p.description)
                && Objects.equals(defaultValue, p.defaultValue) && Objects.equals(required, p.required);
    }

    @Override
    public int hashCode() { return Objects.hash(name, type, description, defaultValue, required); }

    @Override
    public String toString() { return "TestDefinitionParameter{" + name + ":" + type + "=" + defaultValue + "}"; }
}
