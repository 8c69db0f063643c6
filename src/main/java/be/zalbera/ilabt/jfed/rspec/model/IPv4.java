/*
 * Mutable address and netmask pair, both held as plain strings.
 */
package be.zalbera.ilabt.jfed.rspec.model;

public interface IPv4 {
    String getAddress();
    void setAddress(String address);
    String getNetmask();
    void setNetmask(String netmask);
}
