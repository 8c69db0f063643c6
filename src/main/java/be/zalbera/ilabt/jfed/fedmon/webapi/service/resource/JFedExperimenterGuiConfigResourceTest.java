/*
 * Checks how JFedExperimenterGuiConfigResource.isVersionOlderThan compares a UserInfo's reported
 * version string against the fixed threshold 5.7.3. Each test builds a UserInfo with only the
 * version set, then calls the method twice, once with the last flag false and once with it true.
 * When the string parses as three numbers, the flag has no effect on the result. When it does not
 * parse, the method returns the flag itself. Together the cases fix how text after a space,
 * surrounding whitespace and a "-SNAPSHOT" suffix are handled.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;

import org.testng.annotations.Test;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

public class JFedExperimenterGuiConfigResourceTest {

    @Test
    public void testIsVersionOlderThanA() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("blah")
                .create();
        // A string with no numeric version cannot be compared, so the result simply mirrors the
        // final boolean argument.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(true));
    }

    @Test
    public void testIsVersionOlderThanB() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.7 blah")
                .create();
        // Only two numeric parts are present, which counts as unparseable here, so again the flag
        // alone decides.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(true));
    }

    @Test
    public void testIsVersionOlderThanC() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.7.2")
                .create();
        // 5.7.2 matches 5.7 and then 2 < 3 on the third part, so it is older whatever the flag
        // says.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(true));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(true));
    }

    @Test
    public void testIsVersionOlderThanD() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.7.3")
                .create();
        // An exactly equal version is not older, so both calls give false.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(false));
    }

    @Test
    public void testIsVersionOlderThanE() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.6.8 blah")
                .create();
        // The second part decides: 6 < 7 makes it older even though 8 > 3 on the third part. The
        // word after the space is ignored.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(true));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(true));
    }

    @Test
    public void testIsVersionOlderThanF() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("4.9.99 blah")
                .create();
        // The first part decides first: 4 < 5 wins over the larger 9 and 99 that follow.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(true));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(true));
    }

    @Test
    public void testIsVersionOlderThanG() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("6.0.0 blah")
                .create();
        // A higher first part, 6 > 5, makes the version newer, not older.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(false));
    }

    @Test
    public void testIsVersionOlderThanH() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.8.0 blah")
                .create();
        // The first parts are equal, then 8 > 7 on the second part makes it newer.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(false));
    }

    @Test
    public void testIsVersionOlderThanI() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("  999.0.0 blah blah blah blah ")
                .create();
        // Leading spaces and trailing words are tolerated, and the large first part, 999, is
        // parsed correctly.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(false));
    }

    @Test
    public void testIsVersionOlderThanJ() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.7.3-SNAPSHOT blah blah")
                .create();
        // The "-SNAPSHOT" suffix is dropped before comparing, so 5.7.3-SNAPSHOT counts as equal to
        // 5.7.3 and is not older.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(false));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(false));
    }

    @Test
    public void testIsVersionOlderThanK() {
        UserInfo userInfo = new UserInfoBuilder()
                .setVersionJFed("5.7.2-SNAPSHOT blah blah")
                .create();
        // A snapshot of a lower patch, 2 < 3, is still older.
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, false), is(true));
        assertThat(JFedExperimenterGuiConfigResource.isVersionOlderThan(userInfo, 5, 7, 3, true), is(true));
    }
}
