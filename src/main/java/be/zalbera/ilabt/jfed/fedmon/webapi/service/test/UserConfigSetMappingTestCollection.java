package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMapping;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserConfigSetMappingBuilder;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

/**
 * The user URN to GUI config set mappings of the test data: every user of example.com gets "testA", every user of
 * 2.example.com "testB", and the users of 3.example.com whose name matches {@code ^user[0-9]a?ok$} get "testC".
 */
public class UserConfigSetMappingTestCollection extends BasicObjectTestCollection<UserConfigSetMapping, UserConfigSetMappingBuilder> {

    public UserConfigSetMappingTestCollection() {
        super(UserConfigSetMapping.class, UserConfigSetMappingBuilder.class);
        all.add(new UserConfigSetMappingBuilder().setUserUrnTla("example.com").setUsernameRegex(null).setConfigSetId("testA"));
        all.add(new UserConfigSetMappingBuilder().setUserUrnTla("2.example.com").setUsernameRegex(".*").setConfigSetId("testB"));
        all.add(new UserConfigSetMappingBuilder().setUserUrnTla("3.example.com").setUsernameRegex("^user[0-9]a?ok$").setConfigSetId("testC"));
    }

    @Override
    public void assertSameDetails(UserConfigSetMapping actual, UserConfigSetMapping expected) {
        assertThat(actual.getUserUrnTla(), is(equalTo(expected.getUserUrnTla())));
        assertThat(actual.getUsernameRegex(), is(equalTo(expected.getUsernameRegex())));
        assertThat(actual.getConfigSetId(), is(equalTo(expected.getConfigSetId())));
    }
}
