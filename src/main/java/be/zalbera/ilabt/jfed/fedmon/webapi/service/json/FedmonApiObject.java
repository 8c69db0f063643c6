/*
 * Lists the API object kinds, each paired with its URL path segment and its JSON class.
 * FedmonLogic appends the segment to the configured read base path, e.g. RESULT with base "/api"
 * and end "12" gives "/api/result/12".
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

public enum FedmonApiObject {
    TESTBED("testbed", Testbed.class),
    FREQUENCY("frequency", Frequency.class),
    USER("user", User.class),
    ADMIN("admin", Admin.class),
    TESTINSTANCE("testinstance", TestInstance.class),
    TESTDEFINITION("testdefinition", TestDefinition.class),
    RESULT("result", Result.class),
    TASK("task", Task.class);

    private final String urlName;
    private final Class clazz;

    private FedmonApiObject(String urlName, Class clazz) {
        assert urlName != null;
        assert clazz != null;

        this.urlName = urlName;
        this.clazz = clazz;
    }

    public String getUrlName() {
        return urlName;
    }

    public Class getClazz() {
        return clazz;
    }
}
