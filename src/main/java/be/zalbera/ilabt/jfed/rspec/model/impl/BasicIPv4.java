/*
 * Holds an IPv4 address and netmask as mutable strings and compares them by value.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.IPv4;

import java.util.Objects;

public class BasicIPv4 implements IPv4 {
    private String address;
    private String netmask;

    public BasicIPv4(String address, String netmask) {
        this.address = address;
        this.netmask = netmask;
    }

    /**
     * Copies both values from any IPv4 implementation.
     */
    public BasicIPv4(IPv4 orig) { this(orig.getAddress(), orig.getNetmask()); }

    @Override public String getAddress() { return address; }
    @Override public void setAddress(String address) { this.address = address; }
    @Override public String getNetmask() { return netmask; }
    @Override public void setNetmask(String netmask) { this.netmask = netmask; }

    @Override
    public boolean equals(Object o) {
        return o instanceof BasicIPv4 && Objects.equals(address, ((BasicIPv4) o).address) && Objects.equals(netmask, ((BasicIPv4) o).netmask);
    }

    @Override
    public int hashCode() { return Objects.hash(address, netmask); }
}
