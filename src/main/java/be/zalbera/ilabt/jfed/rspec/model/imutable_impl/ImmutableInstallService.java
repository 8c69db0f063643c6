/*
 * Read-only install path and URL pair copied from another InstallService; the getters return the
 * captured strings, and both setters throw UnsupportedOperationException.
 */
package be.zalbera.ilabt.jfed.rspec.model.imutable_impl;

import be.zalbera.ilabt.jfed.rspec.model.InstallService;

public class ImmutableInstallService implements InstallService {
    private final String installPath;
    private final String url;

    /**
     * Values are read once, so later changes to orig are not reflected here.
     */
    public ImmutableInstallService(InstallService orig) {
        installPath = orig.getInstallPath();
        url = orig.getUrl();
    }


    @Override
    public String getInstallPath() {
        return installPath;
    }

    @Override
    public void setInstallPath(String installPath) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        throw new UnsupportedOperationException();
    }

}
