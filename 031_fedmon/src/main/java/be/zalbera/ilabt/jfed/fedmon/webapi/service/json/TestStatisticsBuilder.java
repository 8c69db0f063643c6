/*
 * Collects the five TestStatistics fields and creates an instance from them. It can start empty,
 * from an existing instance, or from JSON text parsed by a shared mapper that rejects unknown
 * properties. Totals that are never set stay 0.0.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.io.IOException;

@FedmonApiCommon.FedmonObjectBuilderInfo(objectClass=TestStatistics.class)
public class TestStatisticsBuilder implements FedmonApiCommon.FedmonBasicObjectBuilder<TestStatistics> {

    private String metricName;
    private String unit;
    private double monthTotal;
    private double weekTotal;
    private double dayTotal;

    public TestStatisticsBuilder() {
    }

    // make copy (only including stuff that can be set by this builder!)
    public TestStatisticsBuilder(TestStatistics orig) {
        this.metricName = orig.getMetricName();
        this.unit = orig.getUnit();
        this.monthTotal = orig.getMonthTotal();
        this.weekTotal = orig.getWeekTotal();
        this.dayTotal = orig.getDayTotal();
    }

    private static final ObjectMapper MAPPER = Jackson.newObjectMapper();
    static {
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);
    }

    /**
     * Construct from JSON (exception if does not deserialize as expected)
     * @param testStatisticsJson the JSON
     * @throws java.io.IOException Exception if could not parse as expected
     */
    public TestStatisticsBuilder(String testStatisticsJson) throws IOException {
        // Parses the text into a full TestStatistics, then copies its fields and discards it. A
        // wrong "@type" also fails at this point.
        TestStatistics orig = MAPPER.readValue(testStatisticsJson, TestStatistics.class);
        metricName = orig.getMetricName();
        unit = orig.getUnit();
        monthTotal = orig.getMonthTotal();
        weekTotal = orig.getWeekTotal();
        dayTotal = orig.getDayTotal();
    }

    public TestStatisticsBuilder setMetricName(String metricName) {
        this.metricName = metricName;
        return this;
    }

    public TestStatisticsBuilder setUnit(String unit) {
        this.unit = unit;
        return this;
    }

    public TestStatisticsBuilder setMonthTotal(double monthTotal) {
        this.monthTotal = monthTotal;
        return this;
    }

    public TestStatisticsBuilder setWeekTotal(double weekTotal) {
        this.weekTotal = weekTotal;
        return this;
    }

    public TestStatisticsBuilder setDayTotal(double dayTotal) {
        this.dayTotal = dayTotal;
        return this;
    }

    @Override
    public TestStatistics create() {
        // Passes the fields positionally, in constructor order: metricName, unit, month, week,
        // day.
        return new TestStatistics(metricName, unit, monthTotal, weekTotal, dayTotal);
    }

    public String getMetricName() {
        return metricName;
    }

    public String getUnit() {
        return unit;
    }

    public double getMonthTotal() {
        return monthTotal;
    }

    public double getWeekTotal() {
        return weekTotal;
    }

    public double getDayTotal() {
        return dayTotal;
    }
    
    
}
