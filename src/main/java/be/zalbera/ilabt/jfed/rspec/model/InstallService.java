package be.zalbera.ilabt.jfed.rspec.model;

/** An install service of a node: an archive at url unpacked into installPath. */
public interface InstallService {
    String getInstallPath();
    void setInstallPath(String installPath);
    String getUrl();
    void setUrl(String url);
}
