/*
 * Holds an install service's install path and URL in JavaFX string properties that can be bound
 * through their property accessors. The copy constructor reads both values from any
 * InstallService.
 */
package be.zalbera.ilabt.jfed.rspec.model.javafx_impl;

import be.zalbera.ilabt.jfed.rspec.model.InstallService;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FXInstallService
        implements InstallService {
    
    private final StringProperty installPath = new SimpleStringProperty();
    private final StringProperty url = new SimpleStringProperty();

    /**
     * Leaves both values null.
     */
    public FXInstallService() {}

    public FXInstallService(String installPath, String url) {
        this.installPath.setValue(installPath);
        this.url.setValue(url);
    }
    
    /**
     * Delegates with the source's path and URL, so a null source fails with NullPointerException.
     */
    public FXInstallService(InstallService is) {
        this(is.getInstallPath(), is.getUrl());
    }
    
    @Override
    public String getInstallPath() {
        return installPath.get();
    }
    public StringProperty installPathProperty() {
        return installPath;
    }
    public void setInstallPath(String installPath) {
        this.installPath.set(installPath);
    }
    
    @Override
    public String getUrl() {
        return url.get();
    }
    public StringProperty urlProperty() {
        return url;
    }
    public void setUrl(String url) {
        this.url.set(url);
    }
}
