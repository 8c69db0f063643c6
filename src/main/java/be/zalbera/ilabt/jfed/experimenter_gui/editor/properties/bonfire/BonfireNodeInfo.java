/*
 * Keeps a node's editable settings as JavaFX observable values: an instance type string plus lists
 * of network and storage references, each holding one href. toCompute turns the two lists into a
 * Compute with one Disk per storage and one Nic per network, and fromCompute reads them back. The
 * instance type is not carried through Compute.
 */
package be.zalbera.ilabt.jfed.experimenter_gui.editor.properties.bonfire;

import be.zalbera.ilabt.jfed.rspec.model.occi.Compute;
import be.zalbera.ilabt.jfed.rspec.model.occi.Disk;
import be.zalbera.ilabt.jfed.rspec.model.occi.Network;
import be.zalbera.ilabt.jfed.rspec.model.occi.Nic;
import be.zalbera.ilabt.jfed.rspec.model.occi.Storage;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.xml.bind.annotation.XmlAttribute;

public class BonfireNodeInfo {
    public static class StorageInfo {
        public StorageInfo() {
            this.href = null;
        }

        public StorageInfo(String href) {
            this.href = href;
        }

        @XmlAttribute(name = "href")
        private String href;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    public static class NetworkInfo {
        public NetworkInfo() {
            this.href = null;
        }

        public NetworkInfo(String href) {
            this.href = href;
        }

        @XmlAttribute(name = "href")
        private String href;

        public String getHref() {
            return href;
        }

        public void setHref(String href) {
            this.href = href;
        }
    }

    private StringProperty instanceType = new SimpleStringProperty();
    private ObservableList<NetworkInfo> networkInfos = FXCollections.observableArrayList();
    private ObservableList<StorageInfo> storageInfos = FXCollections.observableArrayList();

    /**
     * New nodes start with instance type "lite" and both lists empty.
     */
    public BonfireNodeInfo() {
        instanceType.setValue("lite");
    }

    public BonfireNodeInfo(BonfireNodeInfo o) {
        set(o);
    }

    /**
     * The lists are refilled with the same element objects as o, so a later setHref on an entry
     * shows in both nodes.
     */
    public void set(BonfireNodeInfo o) {
        instanceType.setValue(o.instanceType.getValue());
        networkInfos.setAll(o.networkInfos);
        storageInfos.setAll(o.storageInfos);
    }

    public String getInstanceType() {
        return instanceType.get();
    }

    public void setInstanceType(String instanceType) {
        this.instanceType.set(instanceType);
    }

    public StringProperty instanceTypeProperty() {
        return instanceType;
    }

    public ObservableList<NetworkInfo> getNetworkInfos() {
        return networkInfos;
    }

    public ObservableList<StorageInfo> getStorageInfos() {
        return storageInfos;
    }

    public Compute toCompute() {
        // With nothing to export this returns null rather than an empty Compute, even if an
        // instance type is set.
        if (storageInfos.isEmpty() && networkInfos.isEmpty())
            return null;
        Compute res = new Compute();

        // Disks go in before nics, so the content holds all storages and then all networks, each
        // in list order.
        for (BonfireNodeInfo.StorageInfo si : storageInfos)
            res.getContent().add(new Disk(si.getHref()));
        for (BonfireNodeInfo.NetworkInfo ni : networkInfos)
            res.getContent().add(new Nic(new Network(ni.getHref())));

        return res;
    }

    /**
     * A null compute gives a default node with type "lite"; the type is never read from compute.
     */
    public static BonfireNodeInfo fromCompute(Compute compute) {
        BonfireNodeInfo res = new BonfireNodeInfo();
        if (compute == null) {
            return res;
        }

        // Disks
        for (Disk d : compute.getDisks()) {
            // Each storage of each disk adds one entry, so two disks holding one and two storages
            // give three entries.
            for (Storage s : d.getStorages()) {
                res.getStorageInfos().add(new BonfireNodeInfo.StorageInfo(s.getHref()));
            }
        }

        //nics
        for (Nic nic : compute.getNics()) {
            // Nics with no network are skipped, so there may be fewer networks than nics.
            if (nic.getNetwork() != null)
                res.getNetworkInfos().add(new BonfireNodeInfo.NetworkInfo(nic.getNetwork().getHref()));
        }

        return res;
    }
}
