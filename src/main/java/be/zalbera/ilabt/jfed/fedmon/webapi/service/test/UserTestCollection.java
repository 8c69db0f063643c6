/*
 * Defines two sample users as fixtures for the generic id-object test collection and tells it how
 * to compare two users field by field. The constructor passes the id, object and builder classes
 * to the superclass, then adds both builders to the inherited all list. The overridden hooks
 * supply the detail comparison, while extra ids and search links are left unchecked.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.User;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserBuilder;
import be.zalbera.ilabt.util.jsonld.test.ObjectWithIdTestCollection;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class UserTestCollection extends ObjectWithIdTestCollection<String, User, UserBuilder> {

    public UserTestCollection() {
        super(String.class, User.class, UserBuilder.class);

        // The two fixtures differ in every field, the self-test flag included, so a comparison
        // that confuses them fails on any field.
        UserBuilder tester = new UserBuilder()
                .setId("tester-a")
                .setUsername("tester")
                .setPrivateKeyAndCertPem("blah blih bloh")
                .setAuthorityUrn("urn:publicid:IDN+a.example.com+authority+cm")
                .setSelfTestFailed(false);
        
        UserBuilder fail = new UserBuilder()
                .setId("fail-b")
                .setUsername("fail")
                .setPrivateKeyAndCertPem("blah2 blih2 bloh2")
                .setAuthorityUrn("urn:publicid:IDN+b.example.com+authority+cm")
                .setSelfTestFailed(true);
        
        // Builders, not built users, are stored, in this order.
        all.add(tester);
        all.add(fail);
    }

    @Override
    public void assertSameExtraIds(User actual, User expected) {
        //nothing to check
    }

    /**
     * Username, PEM, authority URN and selfTestFailed are compared here.
     */
    @Override
    public void assertSameDetails(User actual, User expected) {
        // Each field has its own message, so a failure names the first differing field; later
        // fields go unchecked because assertThat throws.
        assertThat("username differs", 
                actual.getUsername(), 
                is(equalTo(expected.getUsername())));
        assertThat("PEM Differs ", 
                actual.getPrivateKeyAndCertPem(), 
                is(equalTo(expected.getPrivateKeyAndCertPem())));
        assertThat("authority URN differs", 
                actual.getAuthorityUrn(), 
                is(equalTo(expected.getAuthorityUrn())));
        assertThat("selfTestFailed differs", 
                actual.getSelfTestFailed(), 
                is(equalTo(expected.getSelfTestFailed())));
    }

    /**
     * Left empty, so every user passes this check.
     */
    @Override
    public void assertSearchLinks(User actual) {
        //nothing to check
    }
   
}
