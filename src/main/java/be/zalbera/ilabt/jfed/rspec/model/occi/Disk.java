package be.zalbera.ilabt.jfed.rspec.model.occi;

import be.zalbera.ilabt.jfed.rspec.parser.RspecXmlConstants;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/** OCCI disk of a compute resource: the storage(s) it is backed by. */
@XmlAccessorType(XmlAccessType.FIELD)
public class Disk {
    @XmlElement(name = "storage", namespace = RspecXmlConstants.NS_OCCI)
    private List<Storage> storage;

    public Disk() {
    }

    /** A disk backed by the storage at storageHref. */
    public Disk(String storageHref) {
        getStorages().add(new Storage(storageHref));
    }

    public List<Storage> getStorages() {
        if (storage == null)
            storage = new ArrayList<>();
        return storage;
    }
}
