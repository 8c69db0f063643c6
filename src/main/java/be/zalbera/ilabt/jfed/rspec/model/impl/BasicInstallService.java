/*
 * Holds an install service's URL and install path as mutable strings, compared by value.
 */
package be.zalbera.ilabt.jfed.rspec.model.impl;

import be.zalbera.ilabt.jfed.rspec.model.InstallService;

import java.util.Objects;

public class BasicInstallService implements InstallService {
    private String url;
    private String installPath;

    public BasicInstallService(String url, String installPath) {
        this.url = url;
        this.installPath = installPath;
    }

    /**
     * Copies the URL and path from any InstallService implementation.
     */
    public BasicInstallService(InstallService orig) {
        this(orig.getUrl(), orig.getInstallPath());
    }

    @Override public String getInstallPath() { return installPath; }
    @Override public void setInstallPath(String installPath) { this.installPath = installPath; }
    @Override public String getUrl() { return url; }
    @Override public void setUrl(String url) { this.url = url; }

    @Override
    public boolean equals(Object o) {
        // Only BasicInstallService instances compare equal. Changing either field through a setter
        // also changes the hash.
        return o instanceof BasicInstallService && Objects.equals(url, ((BasicInstallService) o).url)
                && Objects.equals(installPath, ((BasicInstallService) o).installPath);
    }

    @Override
    public int hashCode() { return Objects.hash(url, installPath); }
}
