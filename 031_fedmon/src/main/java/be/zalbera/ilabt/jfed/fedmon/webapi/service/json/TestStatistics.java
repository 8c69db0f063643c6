/*
 * Holds a named metric, its unit and its totals over a month, a week and a day, in final fields,
 * and maps them to and from JSON with Jackson. On reading, Jackson calls the @JsonCreator
 * constructor; on writing, it uses the annotated getters. An "@type" property carries the simple
 * class name and is checked on input, "@context" is ignored, and null fields are left out. equals
 * and hashCode compare all five fields, and toString renders the object as pretty-printed JSON.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To convert to TestStatistics JSON
 */
@JsonInclude(JsonInclude.Include.NON_NULL) //don't include null fields
@JsonIgnoreProperties({"@context"})
@FedmonApiCommon.FedmonObjectInfo(pathName = "testStatistics", builderClass = TestStatisticsBuilder.class)
public class TestStatistics implements FedmonApiCommon.FedmonBasicObject {

    private static final Logger LOG = LoggerFactory.getLogger(TestStatistics.class);

    
    // Totals are primitive doubles, so a total missing from the JSON arrives as 0.0, and the
    // NON_NULL rule never drops totals from the output.
    @JsonCreator
    public TestStatistics(@JsonProperty("metricName") String metricName,
                          @JsonProperty("unit") String unit,
                          @JsonProperty("monthTotal") double monthTotal,
                          @JsonProperty("weekTotal") double weekTotal,
                          @JsonProperty("dayTotal") double dayTotal) {
        this.metricName = metricName;
        this.unit = unit;
        this.monthTotal=monthTotal;
        this.weekTotal=weekTotal;
        this.dayTotal=dayTotal;
    }

    private final String metricName;
    private final String unit;
    private final double monthTotal;
    private final double weekTotal;
    private final double dayTotal;

    @Override
    @JsonProperty(value = "@type")
    public String getClassName() {
        return getClass().getSimpleName();
    }

    // Jackson calls this with the incoming "@type". Any value other than "TestStatistics" rejects
    // the whole input with IllegalArgumentException, so a payload meant for another type cannot be
    // read as this one.
    @JsonProperty(value = "@type")
    private void setClassName(String className) {
        if (!getClass().getSimpleName().equals(className)) {
            throw new IllegalArgumentException("@type must be " + getClass().getSimpleName());
        }
    }

    @JsonProperty
    public String getMetricName() {
        return metricName;
    }

    @JsonProperty
    public String getUnit() {
        return unit;
    }

    @JsonProperty
    public double getMonthTotal() {
        return monthTotal;
    }

    @JsonProperty
    public double getWeekTotal() {
        return weekTotal;
    }

    @JsonProperty
    public double getDayTotal() {
        return dayTotal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TestStatistics that = (TestStatistics) o;

        // Double.compare makes NaN equal to NaN and tells 0.0 apart from -0.0, which agrees with
        // hashCode's use of doubleToLongBits.
        if (Double.compare(that.dayTotal, dayTotal) != 0) return false;
        if (Double.compare(that.monthTotal, monthTotal) != 0) return false;
        if (Double.compare(that.weekTotal, weekTotal) != 0) return false;
        if (metricName != null ? !metricName.equals(that.metricName) : that.metricName != null) return false;
        if (unit != null ? !unit.equals(that.unit) : that.unit != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result;
        long temp;
        // Folds the fields in with multiplier 31. Each double's 64 bits are reduced to an int by
        // XOR-ing the high and low halves.
        result = metricName != null ? metricName.hashCode() : 0;
        result = 31 * result + (unit != null ? unit.hashCode() : 0);
        temp = Double.doubleToLongBits(monthTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(weekTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(dayTotal);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // A new mapper is built on each call. If serialization fails, the error is logged and
        // returned as text instead of being thrown.
        ObjectMapper mapper = new ObjectMapper();
        try {
            return mapper
                    .writerWithDefaultPrettyPrinter()
                    .writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            LOG.error("Exception converting TestStatistics to JSON", ex);
            return "Exception converting TestStatistics to JSON: " + ex.getMessage();
        }
    }
    
    
}
