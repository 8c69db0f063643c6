/*
 * Read-only address and netmask pair copied from another IPv4; both setters throw
 * UnsupportedOperationException, so the values never change after the constructor.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.IPv4;

public class ImmutableIPv4 implements IPv4 {
    private final String address;
    private final String netmask;

    /**
     * Serves as the converter that ImmutableAddressPool applies to each entry of its pool; orig
     * must not be null.
     */
    public ImmutableIPv4(IPv4 orig) {
        address = orig.getAddress();
        netmask = orig.getNetmask();
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void setAddress(String address) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getNetmask() {
        return netmask;
    }

    @Override
    public void setNetmask(String netmask) {
        throw new UnsupportedOperationException();
    }
}
