package be.zalbera.ilabt.jfed.lowlevel.authority;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ProxyBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.Gid;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.ServerType;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An authority as the older jFed stored it in its authority list file (see {@link LegacyStoredAuthorityList}):
 * URN, human readable name, location, the URL of each API it offers, its SSH proxies, its certificate (GID)
 * and its server type. It can be turned into a testbed of the testbed directory ({@link #toTestbed()}).
 */
public class LegacySfaAuthority {
    /** Where the authority is. */
    public static class Location {
        @Nullable private final String countryCode;
        @Nullable private final Double latitude;
        @Nullable private final Double longitude;

        public Location(@Nullable String countryCode, @Nullable Double latitude, @Nullable Double longitude) {
            this.countryCode = countryCode;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Nullable public String getCountryCode() { return countryCode; }
        @Nullable public Double getLatitude() { return latitude; }
        @Nullable public Double getLongitude() { return longitude; }
    }

    /** An SSH proxy (jump host) of the authority. */
    public static class ProxyInfo extends SfaAuthority.ProxyInfo {
        public ProxyInfo(String hostname, String portRange, String hostKey) {
            super(hostname, portRange, hostKey);
        }
    }

    @Nonnull private final GeniUrn urn;
    @Nullable private final String hrn;
    @Nullable private final Location location;
    @Nonnull private final Map<ServerType, URL> urls;
    @Nonnull private final List<ProxyInfo> proxies;
    @Nullable private final Gid gid;
    @Nullable private final String type;

    /**
     * @param urn  the authority URN (component manager URN), for example urn:publicid:IDN+wall.example+authority+cm
     * @throws JFedException when the URN is not a valid URN
     */
    public LegacySfaAuthority(String urn, @Nullable String hrn, @Nullable Location location, @Nullable Map<ServerType, URL> urls,
                              @Nullable List<ProxyInfo> proxies, @Nullable Gid gid, @Nullable String type) throws JFedException {
        this.urn = GeniUrn.parse(urn);
        if (this.urn == null)
            throw new JFedException("Invalid authority URN \"" + urn + "\"");
        this.hrn = hrn;
        this.location = location;
        this.urls = urls == null ? new LinkedHashMap<>() : new LinkedHashMap<>(urls);
        this.proxies = proxies == null ? new ArrayList<>() : new ArrayList<>(proxies);
        this.gid = gid;
        this.type = type;
    }

    @Nonnull public String getUrn() { return urn.getValue(); }
    @Nullable public String getHrn() { return hrn; }
    @Nullable public Location getLocation() { return location; }
    @Nonnull public Map<ServerType, URL> getUrls() { return Collections.unmodifiableMap(urls); }
    @Nonnull public List<ProxyInfo> getProxies() { return Collections.unmodifiableList(proxies); }
    @Nullable public Gid getGid() { return gid; }
    @Nullable public String getType() { return type; }

    /**
     * This authority as an XML {@code <authority>} element, the form of one entry of the stored authority list.
     *
     * @param fragment true: only the element; false: an XML document with declaration
     * @param indent   true: indented on several lines
     */
    @Nonnull
    public String toXmlString(boolean fragment, boolean indent) {
        final Document doc = LegacyStoredAuthorityList.newDocument();
        doc.appendChild(toXml(doc));
        return LegacyStoredAuthorityList.write(doc, fragment, indent);
    }

    @Nonnull
    Element toXml(@Nonnull Document doc) {
        final Element res = doc.createElement("authority");
        res.setAttribute("urn", urn.getValue());
        if (hrn != null) res.setAttribute("hrn", hrn);
        if (type != null) res.setAttribute("type", type);
        if (location != null) {
            final Element loc = doc.createElement("location");
            if (location.getCountryCode() != null) loc.setAttribute("country", location.getCountryCode());
            if (location.getLatitude() != null) loc.setAttribute("latitude", location.getLatitude().toString());
            if (location.getLongitude() != null) loc.setAttribute("longitude", location.getLongitude().toString());
            res.appendChild(loc);
        }
        for (Map.Entry<ServerType, URL> e : urls.entrySet()) {
            final Element url = doc.createElement("url");
            url.setAttribute("role", e.getKey().getRole().name());
            if (e.getKey().getVersion() != null) url.setAttribute("version", e.getKey().getVersion());
            url.setTextContent(e.getValue().toExternalForm());
            res.appendChild(url);
        }
        for (ProxyInfo p : proxies) {
            final Element proxy = doc.createElement("proxy");
            if (p.getHostname() != null) proxy.setAttribute("hostname", p.getHostname());
            if (p.getPortRange() != null) proxy.setAttribute("ports", p.getPortRange());
            if (p.getHostKey() != null) proxy.setAttribute("hostKey", p.getHostKey());
            res.appendChild(proxy);
        }
        if (gid != null) {
            final Element g = doc.createElement("gid");
            g.setTextContent(KeyUtil.x509certificateToPem(gid.getCertificate()));
            res.appendChild(g);
        }
        return res;
    }

    /**
     * This authority as a testbed of the testbed directory: one server (named after the human readable name,
     * with the authority URN as its default component manager URN) with one service per API URL.
     */
    @Nonnull
    public Testbed toTestbed() {
        final String authority = urn.getEncodedTopLevelAuthority();
        final ServerBuilder server = new ServerBuilder();
        server.setName(hrn != null ? hrn : authority);
        server.setServerType(type);
        server.setUrnTld(authority);
        server.setDefaultComponentManagerUrn(urn.getValue());
        if (gid != null) server.setCertificateChain(KeyUtil.x509certificateToPem(gid.getCertificate()));
        if (location != null)
            server.setLocation(location.getCountryCode(), location.getLongitude(), location.getLatitude());
        for (Map.Entry<ServerType, URL> e : urls.entrySet()) {
            final ServiceBuilder service = new ServiceBuilder();
            service.setApi(apiName(e.getKey().getRole()));
            service.setApiVersion(e.getKey().getVersion());
            service.setUrl(e.getValue().toExternalForm());
            service.setUrn(e.getKey().getRole() == ServerType.GeniServerRole.AM ? urn.getValue() : null);
            server.addServiceBuilder(service);
        }
        final TestbedBuilder testbed = new TestbedBuilder();
        testbed.setId(authority);
        testbed.setLongName(hrn);
        testbed.setDefaultComponentManagerUrn(urn.getValue());
        for (ProxyInfo p : proxies)
            testbed.addProxyBuilder(new ProxyBuilder().setHostname(p.getHostname()).setPortRange(p.getPortRange()).setHostKey(p.getHostKey()));
        testbed.addServerBuilder(server);
        return testbed.create();
    }

    /** The API name the testbed directory uses for a server role (the role name for roles it has no name for). */
    @Nonnull
    static String apiName(@Nonnull ServerType.GeniServerRole role) {
        switch (role) {
            case AM: return ApiInfo.ApiName.GENI_AM.getId();
            case GENI_CH_SA: return ApiInfo.ApiName.GENI_CH_SA.getId();
            case GENI_CH_MA: return ApiInfo.ApiName.GENI_CH_MA.getId();
            case PROTOGENI_SA: return ApiInfo.ApiName.PROTOGENI_SA.getId();
            case SCS: return ApiInfo.ApiName.GENI_SCS.getId();
            case GTS_REST: return ApiInfo.ApiName.GTS_API.getId();
            default: return role.name();
        }
    }

    @Override
    public String toString() {
        return "LegacySfaAuthority{" + urn + ", " + hrn + "}";
    }
}
