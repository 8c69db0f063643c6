package be.zalbera.ilabt.jfed.lowlevel.testbed_info;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.lowlevel.TestbedInfoSource;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What a trust store needs to know about one server: its certificate chain (PEM) and the host name alias
 * its certificate may be used for.
 */
public class ServerTrustInfo {
    private final String serverName;
    @Nullable
    private final String certificateChainPem;
    @Nullable
    private final String allowedCertificateAlias;

    public ServerTrustInfo(String serverName, @Nullable String certificateChainPem, @Nullable String allowedCertificateAlias) {
        this.serverName = serverName;
        this.certificateChainPem = certificateChainPem;
        this.allowedCertificateAlias = allowedCertificateAlias;
    }

    /** The trust info of every server of the directory that has a certificate chain or alias. */
    public static List<ServerTrustInfo> convert(TestbedInfoSource testbedInfoSource) {
        final List<ServerTrustInfo> res = new ArrayList<>();
        for (Server s : testbedInfoSource.getServers())
            if (s.hasCertificateChain() || s.hasAllowedCertificateAlias())
                res.add(new ServerTrustInfo(s.getName(), s.getCertificateChain(), s.getAllowedCertificateAlias()));
        return res;
    }

    public String getServerName() {
        return serverName;
    }

    @Nullable
    public String getCertificateChainPem() {
        return certificateChainPem;
    }

    @Nullable
    public String getAllowedCertificateAlias() {
        return allowedCertificateAlias;
    }
}
