/*
 * Builds two expected JFedExperimenterGuiConfig fixtures by combining GuiConfigSet entries with
 * user infos and resource classes. Entry 0 mirrors testA and entry 1 mirrors testB. The
 * constructor then checks that entry 0's object graph shares instances instead of holding copies.
 * Fixtures use full embedding of parents and children, and assertSameDetails compares user, flags,
 * GTS config and triggered messages by equals.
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

        // Built with all three options true, whereas GuiConfigSetTestCollection passes false for
        // each.
        final ResourceClassTestCollection resourceClassTestCollection = new ResourceClassTestCollection(true, true, true);

        // Index 0 is testA and index 1 is testB, following the insertion order in
        // GuiConfigSetTestCollection.
        final GuiConfigSet testA = guiConfigSetTestCollection.getByIndex(0);

        final GuiConfigSet testB = guiConfigSetTestCollection.getByIndex(1);

        final GtsConfig testGtsConfig = GuiConfigSetTestCollection.getTestGtsConfig();

        // Server lists come from testA, but the flags are written out again by hand, so they must
        // be kept in step with testA's "message" and "switch" values.
        final JFedExperimenterGuiConfigBuilder jFedExperimenterGuiConfigBuilder0 = new JFedExperimenterGuiConfigBuilder()
                .setUser(userInfoTestCollection.getByIndex(0))
                .setResourceClassBuilders(resourceClassTestCollection.getBuildersByIds("raw-pc", "xen-vm"))
                .setBindableServers(testA.getBindableServers())
                .setHideServers(testA.getHideServers())
                .setFlag("message", "test")
                .setFlag("switch", true)
                .setGtsConfig(testGtsConfig)
                .addTriggeredMessage(GuiConfigSetTestCollection.getTestTriggeredMessage());
        all.add(jFedExperimenterGuiConfigBuilder0);
        // Entry 1 follows testB: only the "xen-vm" class, no GTS config and no message, and
        // testB's null server lists pass through unchanged.
        final JFedExperimenterGuiConfigBuilder jFedExperimenterGuiConfigBuilder1 = new JFedExperimenterGuiConfigBuilder()
                .setUser(userInfoTestCollection.getByIndex(1))
                .setResourceClassBuilders(resourceClassTestCollection.getBuildersByIds("xen-vm"))
                .setBindableServers(testB.getBindableServers())
                .setHideServers(testB.getHideServers())
                .setFlag("message", "test2")
                .setFlag("switch", false);
        all.add(jFedExperimenterGuiConfigBuilder1);

        // safety assert
        final JFedExperimenterGuiConfig test0 = getByIndex(0);
        assert test0 != null;
        assert test0.getResourceClasses() != null;
        // These checks run only with assertions enabled. They require the first resource and the
        // first default resource to be one instance, whose class reference is c0rc0 itself.
        final ResourceClass c0rc0 = test0.getResourceClasses().get(0);
        assert c0rc0 != null;
        final Resource c0rc0r0 = c0rc0.getResources().get(0);
        final Resource c0rc0dr0 = c0rc0.getDefaultResource().get(0);
        assert c0rc0r0 != null;
        assert c0rc0dr0 != null;
        assert c0rc0r0.getId() == c0rc0dr0.getId();
        assert c0rc0r0 == c0rc0dr0; //same Object
        assert c0rc0r0.getResourceClass().getId() == c0rc0.getId();
        assert c0rc0r0.getResourceClass() == c0rc0; //same object

    }

    @Override
    public void assertSameDetails(JFedExperimenterGuiConfig actual, JFedExperimenterGuiConfig expected) {
        MatcherAssert.assertThat(actual.getUser(), Matchers.is(Matchers.equalTo(expected.getUser())));
        MatcherAssert.assertThat(actual.getFlags(), Matchers.is(Matchers.equalTo(expected.getFlags())));
        MatcherAssert.assertThat(actual.getGtsConfig(), Matchers.is(Matchers.equalTo(expected.getGtsConfig())));
        MatcherAssert.assertThat(actual.getTriggeredMessages(), Matchers.is(Matchers.equalTo(expected.getTriggeredMessages())));
    }

    @Override
    public JsonLdObjectsMetaData.Minimization getFixtureMinimization() { return JsonLdObjectsMetaData.Minimization.FULL_EMBEDDING_PARENT_AND_CHILDREN; }
}
