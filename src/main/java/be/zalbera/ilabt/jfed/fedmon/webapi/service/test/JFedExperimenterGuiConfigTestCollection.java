/*
 * Supplies two fully embedded JFedExperimenterGuiConfig fixtures for the shared JSON-LD object
 * tests in BasicObjectTestCollection, built from the sibling user-info, GUI-config-set and
 * resource-class test collections. The constructor registers the two builders in the inherited all
 * list, then reads fixture 0 back to check that resource objects are shared by identity, and the
 * test base compares instances through assertSameDetails. Fixture A carries the optional GTS
 * config, login site and triggered message, while fixture B leaves them unset, so both filled and
 * absent values are exercised.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.test;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GtsConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.GuiConfigSet;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfig;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.JFedExperimenterGuiConfigBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Resource;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ResourceClass;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.test.BasicObjectTestCollection;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;

public class JFedExperimenterGuiConfigTestCollection extends BasicObjectTestCollection<JFedExperimenterGuiConfig, JFedExperimenterGuiConfigBuilder> {

    public JFedExperimenterGuiConfigTestCollection() {
        super(JFedExperimenterGuiConfig.class, JFedExperimenterGuiConfigBuilder.class);

        final GuiConfigSetTestCollection guiConfigSetTestCollection = new GuiConfigSetTestCollection();
        final UserInfoTestCollection userInfoTestCollection = new UserInfoTestCollection();
        final ServerTestCollection serverTestCollection = new ServerTestCollection();
        final ResourceClassTestCollection resourceClassTestCollection = new ResourceClassTestCollection(true, true, true);

        // Fixture A takes its server lists from config set 0 and fixture B from set 1, so the two
        // fixtures differ in servers as well as in user.
        GuiConfigSet testA = guiConfigSetTestCollection.getByIndex(0);
        GuiConfigSet testB = guiConfigSetTestCollection.getByIndex(1);
        GtsConfig testGtsConfig = GuiConfigSetTestCollection.getTestGtsConfig();

        final JFedExperimenterGuiConfigBuilder builderTestA = new JFedExperimenterGuiConfigBuilder()
            .setUser(userInfoTestCollection.getByIndex(0))
            .setResourceClassBuilders(resourceClassTestCollection.getBuildersByIds("raw-pc", "xen-vm"))
            .setBindableServers(testA.getBindableServers())
            .setHideServers(testA.getHideServers())
            .setFlag("message", "test")
            .setFlag("switch", true)
            .setGtsConfig(testGtsConfig)
            .addLoginSite(GuiConfigSetTestCollection.getTestLoginSite())
            .addTriggeredMessage(GuiConfigSetTestCollection.getTestTriggeredMessage())
            ;
        all.add(builderTestA);

        final JFedExperimenterGuiConfigBuilder builderTestB = new JFedExperimenterGuiConfigBuilder()
            .setUser(userInfoTestCollection.getByIndex(1))
            .setResourceClassBuilders(resourceClassTestCollection.getBuildersByIds("xen-vm"))
            .setBindableServers(testB.getBindableServers())
            .setHideServers(testB.getHideServers())
            .setFlag("message", "test2")
            .setFlag("switch", false)
            ;
        all.add(builderTestB);


        // Reads back fixture 0, the one built from builderTestA, to check that building keeps a
        // single instance per resource: the first resource of the first class must be the very
        // object listed as that class's default, and its back-reference must point to the same
        // class object. These are Java asserts, so they only run when assertions are enabled with
        // -ea.
        JFedExperimenterGuiConfig test0 = getByIndex(0);
        assert test0 != null;
        assert test0.getResourceClasses() != null;
        ResourceClass resourceClass = test0.getResourceClasses().get(0);
        assert resourceClass != null;
        Resource resource = resourceClass.getResources().get(0);

        Resource defaultResource = resourceClass.getDefaultResource().get(0);
        assert resource != null;
        assert defaultResource != null;
        assert resource.getId() == defaultResource.getId();
        assert resource == defaultResource; // same instance
        assert resource.getResourceClass().getId() == resourceClass.getId();
        assert resource.getResourceClass() == resourceClass; // same instance
    }

    @Override
    public void assertSameDetails(final JFedExperimenterGuiConfig actual, final JFedExperimenterGuiConfig expected) {
        MatcherAssert.assertThat(actual.getUser(), Matchers.is(Matchers.equalTo(expected.getUser())));
        MatcherAssert.assertThat(actual.getFlags(), Matchers.is(Matchers.equalTo(expected.getFlags())));
        MatcherAssert.assertThat(actual.getGtsConfig(), Matchers.is(Matchers.equalTo(expected.getGtsConfig())));
        MatcherAssert.assertThat(actual.getTriggeredMessages(), Matchers.is(Matchers.equalTo(expected.getTriggeredMessages())));
        MatcherAssert.assertThat(actual.getLoginSites(), Matchers.is(Matchers.equalTo(expected.getLoginSites())));
    }

    @Override
    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() {
        // model is always tested with fully embedded fixtures
        return JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN;
    }

}
