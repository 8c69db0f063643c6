/*
 * Supplies UserInfo samples for tests. Two builders go into the inherited all list, and an
 * unmodifiable extra list holds four created objects: the same two samples, an exact copy of the
 * second, and a third user that is not in all. assertSameDetails compares the extra values, the
 * URN and the version.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfoBuilder;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;

public class UserInfoTestCollection extends BasicObjectTestCollection<UserInfo, UserInfoBuilder> {
    private final List<UserInfo> extra;

    public UserInfoTestCollection() {
        super(UserInfo.class, UserInfoBuilder.class);        
        
        List<UserInfo> e = new ArrayList<>();
        
        {
            // Only the first sample carries extra strings; the other three set extra to null.
            UserInfoBuilder userInfoBuilder = new UserInfoBuilder()
                    .setUrn("urn:publicid:IDN+example.com+user+tester1")
                    .setExtra(Arrays.asList("extraA","extraB"))
                    .setVersionArch("x64")
                    .setVersionJava("1.8.0_66")
                    .setVersionJFed("5.7.1")
                    .setVersionOs("linux");
            all.add(userInfoBuilder);
            e.add(userInfoBuilder.create());
        }
        {
            UserInfoBuilder userInfoBuilder = new UserInfoBuilder()
                    .setUrn("urn:publicid:IDN+2.example.com+user+tester2")
                    .setExtra(null)
                    .setVersionArch("x86")
                    .setVersionJava("1.8.0_40")
                    .setVersionJFed("5.5.0")
                    .setVersionOs("windows")
                    ;
            all.add(userInfoBuilder);
            e.add(userInfoBuilder.create());
        }
        
        {
            //duplicate of the previous sample
            UserInfoBuilder userInfoBuilder = new UserInfoBuilder()
                    .setUrn("urn:publicid:IDN+2.example.com+user+tester2")
                    .setExtra(null)
                    .setVersionArch("x86")
                    .setVersionJava("1.8.0_40")
                    .setVersionJFed("5.5.0")
                    .setVersionOs("windows")
                    ;
            // This copy is only created into e and not added to all, so all keeps two entries
            // while extra has four, including a duplicate.
            e.add(userInfoBuilder.create());
        } 
        {
            UserInfoBuilder userInfoBuilder = new UserInfoBuilder()
                    .setUrn("urn:publicid:IDN+2.example.com+user+tester3")
                    .setExtra(null)
                    .setVersionArch("x64")
                    .setVersionJava("15")
                    .setVersionJFed("6.0.0")
                    .setVersionOs("linux")
                    ;
            e.add(userInfoBuilder.create());
        }
        // Wrapped unmodifiable, so callers of getExtra cannot change the shared list.
        extra = Collections.unmodifiableList(e);        
    }
    
    public List<UserInfo> getExtra(){
        return extra;
    }

    @Override
    public void assertSameDetails(UserInfo actual, UserInfo expected) {
        assertThat(actual.getExtra(), is(equalTo(expected.getExtra())));
        assertThat(actual.getUrn(), is(equalTo(expected.getUrn())));
        // Versions are compared as one value through getVersion, not field by field.
        assertThat(actual.getVersion(), is(equalTo(expected.getVersion())));
    }
    
}
