/*
 * Builds TriggeredMessage objects, either through chained setters or by copying every field of an
 * existing message. create passes all current field values unchanged to the TriggeredMessage
 * constructor. Nothing is checked, so any field that was never set reaches the message as null.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.json;

import be.zalbera.ilabt.util.jsonld.JsonLdObjectsMetaData;
import be.zalbera.ilabt.util.jsonld.iface.JsonLdObjectWithIdBuilder;
import be.zalbera.ilabt.util.jsonld.impl.BasicLdObjectBuilder;

@JsonLdObjectsMetaData.JsonLdObjectBuilderInfo(objectClass = TriggeredMessage.class)
public class TriggeredMessageBuilder extends BasicLdObjectBuilder<TriggeredMessage> implements JsonLdObjectWithIdBuilder<Integer, TriggeredMessage> {
    private Integer id;
    private TriggeredMessage.GuiTrigger guiTrigger;
    /**
     * Holds a server id, as set through setOnlyTriggerForServer.
     */
    private Integer onlyTriggerForServer;
    private Boolean onlyTriggerOnProxyForJFedState;
    private Boolean onlyTriggerOnProxyForSshState;
    private String title;
    private String text;
    private TriggeredMessage.MessageType type;
    private TriggeredMessage.TriggerFrequency frequency;
    private Boolean enableDoNotShowAgainButton;

    public TriggeredMessageBuilder() { }

    public TriggeredMessageBuilder(TriggeredMessage orig) {
        // super(orig) runs first, and then each field of the original message is copied into this
        // builder.
        super(orig);
        id = orig.getId();
        guiTrigger = orig.getGuiTrigger();
        onlyTriggerForServer = orig.getOnlyTriggerForServer();
        onlyTriggerOnProxyForJFedState = orig.getOnlyTriggerOnProxyForJFedState();
        onlyTriggerOnProxyForSshState = orig.getOnlyTriggerOnProxyForSshState();
        title = orig.getTitle();
        text = orig.getText();
        type = orig.getType();
        frequency = orig.getFrequency();
        enableDoNotShowAgainButton = orig.getEnableDoNotShowAgainButton();
    }

    @Override
    public TriggeredMessageBuilder setId(Integer id) { this.id = id; return this; }

    @Override
    public Integer getId() { return id; }

    public TriggeredMessageBuilder setGuiTrigger(TriggeredMessage.GuiTrigger guiTrigger) { this.guiTrigger = guiTrigger; return this; }
    public TriggeredMessageBuilder setOnlyTriggerForServer(Integer serverId) { this.onlyTriggerForServer = serverId; return this; }
    public TriggeredMessageBuilder setOnlyTriggerOnProxyForJFedState(Boolean b) { this.onlyTriggerOnProxyForJFedState = b; return this; }
    public TriggeredMessageBuilder setOnlyTriggerOnProxyForSshState(Boolean b) { this.onlyTriggerOnProxyForSshState = b; return this; }
    public TriggeredMessageBuilder setTitle(String title) { this.title = title; return this; }
    public TriggeredMessageBuilder setText(String text) { this.text = text; return this; }
    public TriggeredMessageBuilder setType(TriggeredMessage.MessageType type) { this.type = type; return this; }
    public TriggeredMessageBuilder setFrequency(TriggeredMessage.TriggerFrequency frequency) { this.frequency = frequency; return this; }
    public TriggeredMessageBuilder setEnableDoNotShowAgainButton(Boolean b) { this.enableDoNotShowAgainButton = b; return this; }

    @Override
    public TriggeredMessage create() {
        // Each call makes a new message from the current values, so the builder can be changed and
        // used again after create.
        return new TriggeredMessage(id, guiTrigger, onlyTriggerForServer, onlyTriggerOnProxyForJFedState, onlyTriggerOnProxyForSshState,
                title, text, type, frequency, enableDoNotShowAgainButton);
    }
}
