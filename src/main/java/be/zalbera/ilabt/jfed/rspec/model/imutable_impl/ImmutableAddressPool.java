/*
 * Read-only snapshot of an address pool. The constructor reads every value from another
 * AddressPool once, converts each IPv4 entry into an ImmutableIPv4 and wraps that list so it
 * cannot be changed through this object. The getters return the captured values. Every setter,
 * along with addIPv4 and deleteIPv4, throws UnsupportedOperationException, so the snapshot stays
 * fixed after construction.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.AddressPool;
import be.zalbera.ilabt.jfed.rspec.model.IPv4;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ImmutableAddressPool implements AddressPool {

    private final String clientId;
    private final GeniUrn componentManagerId;
    /**
     * Boxed, so a count the source never set is kept as null rather than turned into 0.
     */
    private final Integer count;
    private final String type;
    private final List<ImmutableIPv4> iPv4s;
    private final double editorX;
    private final double editorY;

    /**
     * Maps each element of orig through convert and wraps the result in an unmodifiable list; a
     * null orig stays null rather than becoming an empty list, so callers can still tell "no list"
     * from an empty one. For example, two IPv4 entries give a two-element list of new
     * ImmutableIPv4 objects.
     */
    private static <OT, NT> List<NT> listInit(List<OT> orig, Function<OT, NT> convert) {
        if (orig==null)
            return null;
        return Collections.unmodifiableList(orig.stream().map(convert).collect(Collectors.toList()));
    }

    public ImmutableAddressPool(AddressPool orig) {
        clientId = orig.getClientId();
        componentManagerId = orig.getComponentManagerId();
        count = orig.getCount();
        type = orig.getType();
        // Uses the ImmutableIPv4 copy constructor as the converter, so the stored entries reject
        // changes through their own setters too.
        iPv4s = listInit(orig.getIPv4s(), ImmutableIPv4::new);
        editorX = orig.getEditorX();
        editorY = orig.getEditorY();
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(String clientId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public GeniUrn getComponentManagerId() {
        return componentManagerId;
    }

    @Override
    public void setComponentManagerId(GeniUrn componentManagerId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer getCount() {
        return count;
    }

    @Override
    public void setCount(Integer count) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addIPv4(IPv4 iPv4) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean deleteIPv4(IPv4 iPv4) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the list built in the constructor: null when the source returned null, otherwise an
     * unmodifiable list whose add or remove calls throw.
     */
    @Override
    public List<ImmutableIPv4> getIPv4s() {
        return iPv4s;
    }

    @Override
    public double getEditorX() {
        return editorX;
    }

    @Override
    public double getEditorY() {
        return editorY;
    }

    @Override
    public void setEditorX(double x) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setEditorY(double y) {
        throw new UnsupportedOperationException();
    }
}
