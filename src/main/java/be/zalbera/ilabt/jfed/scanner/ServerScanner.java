/*
 * Gathers what can be learned about one aggregate manager into sets of facts, each tagged with a
 * certainty. scan() records the user's URNs and type as USER_INPUT, then runs scanUrl for each
 * URL. scanUrl connects through the JFedConnectionProvider, asks ScanFeedback whether to trust the
 * server certificate, calls GetVersion and files the URN, HRN, type guesses and per-API URLs into
 * the shared ScannedInformation fields. Progress lines go to every registered result listener. The
 * static createResult then takes the most certain value of each property and builds a Testbed from
 * them.
 */
package be.zalbera.ilabt.jfed.scanner;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServerBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.ServiceBuilder;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Testbed;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.TestbedBuilder;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.api.AbstractGeniAggregateManager.AggregateManagerReply;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager2;
import be.zalbera.ilabt.jfed.lowlevel.api.AggregateManager3;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnectionProvider;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Scans an aggregate manager: connects to each given URL, calls GetVersion (AM API v3, then v2) and
 * collects what it learns (URN, HRN, type, URLs per API version, the server certificates trusted on
 * the way), each fact with how certain it is.
 */
public class ServerScanner {
    /**
     * BASIC stops at v3 when its GetVersion succeeds; EXPERIMENTAL also calls v2 on every URL.
     */
    public enum Mode { BASIC, EXPERIMENTAL }

    /** Ordered: a fact confirmed by the server beats what the user typed, which beats guesses. */
    public enum ScanCertainty {
        /**
         * Only the order of these values matters, and isMoreCertainThan is strict: USER_INPUT(30)
         * is not more certain than another USER_INPUT(30).
         */
        GUESS(10), GOOD_GUESS(20), USER_INPUT(30), CONFIRMED(40);
        public final int value;

        ScanCertainty(int value) { this.value = value; }

        public boolean isMoreCertainThan(ScanCertainty o) { return value > o.value; }

        public boolean isMoreOrEqualCertainThan(ScanCertainty o) { return value >= o.value; }
    }

    /**
     * The value is kept as an Object so one class serves every ScannedInformation type;
     * getMostTrustedValue casts it back.
     */
    public static class ScannedSingleFact {
        private final ScanCertainty certainty;
        private final Object fact;

        public ScannedSingleFact(ScanCertainty certainty, Object fact) {
            this.certainty = certainty;
            this.fact = fact;
        }

        public ScanCertainty getCertainty() { return certainty; }

        public Object getFact() { return fact; }
    }

    /** All facts found for one property; the same value found twice keeps its most certain fact. */
    public static class ScannedInformation<T> {
        private final List<ScannedSingleFact> facts = new ArrayList<>();

        public void add(ScanCertainty certainty, T value) {
            add(new ScannedSingleFact(certainty, value));
        }

        /**
         * Values are compared with equals, and an equal value already present is replaced only by
         * a strictly more certain one. With ("x", GUESS) stored, adding ("x", CONFIRMED) removes
         * the old entry and appends the new one, while adding ("x", USER_INPUT) after a CONFIRMED
         * keeps the stored fact. The break right after remove ends the loop before the iterator
         * sees the changed list.
         */
        public void add(ScannedSingleFact fact) {
            for (ScannedSingleFact f : facts) {
                if (f.getFact().equals(fact.getFact())) {
                    if (!fact.getCertainty().isMoreCertainThan(f.getCertainty()))
                        return;
                    facts.remove(f);
                    break;
                }
            }
            // A replaced fact moves to the end, so among equally certain facts the list order is
            // the order in which each was last accepted.
            facts.add(fact);
        }

        public void addAll(@Nullable ScannedInformation<T> other) {
            if (other != null)
                other.facts.forEach(this::add);
        }

        public boolean isEmpty() { return facts.isEmpty(); }

        /**
         * Returns the list itself, so a caller's changes alter this ScannedInformation.
         */
        public List<ScannedSingleFact> getFacts() { return facts; }

        /** The first of the most certain facts, null if there are none. */
        @Nullable
        public ScannedSingleFact getMostTrustedScannedSingleFact() {
            // Stream.max with this comparator keeps the earlier element on a tie, which is how the
            // first of the most certain facts wins.
            return facts.stream().max(Comparator.comparingInt(f -> f.getCertainty().value)).orElse(null);
        }

        @SuppressWarnings("unchecked")
        @Nullable
        public T getMostTrustedValue() {
            ScannedSingleFact f = getMostTrustedScannedSingleFact();
            return f == null ? null : (T) f.getFact();
        }
    }

    private final Logger logger;
    private final AuthorityScannerInput input;
    private final ScanFeedback feedback;
    private final JFedPreferences preferences;
    private final boolean useProxy;
    private final GeniUserProvider userProvider;
    private final JFedConnectionProvider connectionProvider;
    private final List<Consumer<String>> resultListeners = new ArrayList<>();
    private Mode mode = Mode.BASIC;

    /**
     * Shared by scan and scanUrl and filled across all URLs; nothing here clears them, so a second
     * scan() adds to the facts of the first.
     */
    private final ScannedInformation<AuthorityType> types = new ScannedInformation<>();
    private final ScannedInformation<String> urns = new ScannedInformation<>();
    private final ScannedInformation<String> hrns = new ScannedInformation<>();
    private final Map<ApiInfo.Api, ScannedInformation<String>> urlsByApi = new HashMap<>();
    /**
     * Keeps insertion order, so the PEM chain built by createResult lists certificates in the
     * order they were trusted.
     */
    private final Set<X509Certificate> trustedAuthCerts = new LinkedHashSet<>();
    private String trustedAlias = null;
    /**
     * One success on any URL and API version leaves each flag true for the final report.
     */
    private boolean connectionSuccess = false;
    private boolean getVersionSuccess = false;

    public ServerScanner(Logger logger, AuthorityScannerInput input, ScanFeedback feedback, JFedPreferences preferences,
                         boolean useProxy, GeniUserProvider userProvider, JFedConnectionProvider connectionProvider) {
        this.logger = logger;
        this.input = input;
        this.feedback = feedback;
        this.preferences = preferences;
        this.useProxy = useProxy;
        this.userProvider = userProvider;
        this.connectionProvider = connectionProvider;
    }

    public ServerScanner setMode(Mode mode) {
        this.mode = mode;
        return this;
    }

    public void addResultListener(Consumer<String> listener) {
        resultListeners.add(listener);
    }

    private void report(String line) {
        resultListeners.forEach(l -> l.accept(line));
    }

    public void scan() {
        // User-given URNs count as USER_INPUT, so a URN the server confirms later outranks them.
        for (String urn : input.urns) {
            urns.add(ScanCertainty.USER_INPUT, urn);
            types.addAll(AuthorityTypeFinder.findTypeFromUrn(urn));
        }
        if (input.type != null)
            types.add(ScanCertainty.USER_INPUT, input.type);
        // In BASIC mode v2 is tried only when v3 gave no successful GetVersion.
        for (String url : input.urls) {
            types.addAll(AuthorityTypeFinder.findTypeFromUrl(url));
            // the user gave no API version: first try v3, then v2
            if (!scanUrl(url, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 3)) || mode == Mode.EXPERIMENTAL)
                scanUrl(url, new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, 2));
        }
        report("Scan done: connection " + (connectionSuccess ? "OK" : "FAILED") + ", GetVersion " + (getVersionSuccess ? "OK" : "FAILED"));
    }

    /** @return true if GetVersion succeeded with this API version */
    private boolean scanUrl(String url, ApiInfo.Api api) {
        report("Calling GetVersion (AM API v" + api.getVersion() + ") on " + url);
        GeniUser user = userProvider != null && userProvider.isUserLoggedIn() ? userProvider.getLoggedInGeniUser() : null;
        try {
            // A chain of one certificate whose subject equals its issuer counts as self-signed and
            // goes to trustSelfSignedCert; any other chain goes to trustNonSelfSignedCert. On
            // trust the chain's last certificate is kept in trustedAuthCerts, and the returned
            // boolean goes back to the connection provider.
            JFedConnection con = connectionProvider.getConnectionByUrl(null, user, new URL(url), chain -> {
                boolean selfSigned = chain.size() == 1 && chain.get(0).getSubjectX500Principal().equals(chain.get(0).getIssuerX500Principal());
                boolean trust = selfSigned ? feedback.trustSelfSignedCert(chain) : feedback.trustNonSelfSignedCert(chain);
                report("Server certificate " + chain.get(0).getSubjectX500Principal() + (trust ? " trusted" : " NOT trusted"));
                if (trust)
                    trustedAuthCerts.add(chain.get(chain.size() - 1));
                return trust;
            }, api, null);
            // If the provider returns a connection that is no SfaConnection, the
            // ClassCastException is caught below as a RuntimeException and the URL is handled as
            // unreachable.
            AggregateManagerReply<Hashtable<String, Object>> reply = api.getVersion() == 3
                    ? new AggregateManager3(logger, preferences).getVersion((SfaConnection) con)
                    : new AggregateManager2(logger, preferences).getVersion((SfaConnection) con);
            // Set as soon as any reply arrives, even one with a failure code, so the final report
            // can show connection OK with GetVersion FAILED.
            connectionSuccess = true;
            Object raw = reply.getRawResult();
            // Type guesses are taken from the raw reply before its code is checked, so a failed
            // GetVersion can still hint at the server type.
            if (raw instanceof Map)
                types.addAll(AuthorityTypeFinder.findTypeFromGetVersionReply((Map) raw));
            // Returning false lets scan() try v2; unlike the exception path, this path files the
            // URL under no API.
            if (!reply.getGeniResponseCode().isSuccess() || reply.getValue() == null) {
                report("GetVersion v" + api.getVersion() + " failed: " + reply.getGeniResponseCode() + " " + reply.getOutput());
                return false;
            }
            // Set before the reply's fields are read. If a later step throws, for example on a
            // geni_api value that is no integer, the flag stays true while the catch below reports
            // a failed connection and returns false.
            getVersionSuccess = true;
            Map<String, Object> value = reply.getValue();
            report("GetVersion v" + api.getVersion() + " reply: " + value);
            // filed under the API version the reply states (geni_api), which need not be the one called
            urlsFor(value.get("geni_api") == null ? api
                    : new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, Integer.parseInt(value.get("geni_api").toString().trim())))
                    .add(ScanCertainty.CONFIRMED, url);
            if (value.get("urn") instanceof String) {
                urns.add(ScanCertainty.CONFIRMED, (String) value.get("urn"));
                types.addAll(AuthorityTypeFinder.findTypeFromUrn((String) value.get("urn")));
            }
            if (value.get("hrn") instanceof String)
                hrns.add(ScanCertainty.CONFIRMED, (String) value.get("hrn"));
            // Each entry maps a version to a URL: a key "2" files its URL under GENI_AM v2 as
            // CONFIRMED, and a key that is no integer is reported and skipped without ending the
            // loop.
            if (value.get("geni_api_versions") instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value.get("geni_api_versions")).entrySet()) {
                    try {
                        urlsFor(new ApiInfo.Api(ApiInfo.ApiName.GENI_AM, Integer.parseInt(e.getKey().toString().trim())))
                                .add(ScanCertainty.CONFIRMED, e.getValue().toString());
                    } catch (NumberFormatException ignored) {
                        report("Ignoring API version " + e.getKey());
                    }
                }
            }
            return true;
        } catch (JFedException | java.io.IOException | RuntimeException e) {
            report("Connecting to " + url + " failed: " + e.getMessage());
            urlsFor(api).add(ScanCertainty.USER_INPUT, url);
            return false;
        }
    }

    /**
     * Matches on name and version instead of a map lookup, so separately built Api objects for the
     * same version share one entry; on a miss, a new empty entry is stored under the given key.
     */
    private ScannedInformation<String> urlsFor(ApiInfo.Api api) {
        for (Map.Entry<ApiInfo.Api, ScannedInformation<String>> e : urlsByApi.entrySet())
            if (e.getKey().getName() == api.getName() && e.getKey().getVersion() == api.getVersion())
                return e.getValue();
        ScannedInformation<String> res = new ScannedInformation<>();
        urlsByApi.put(api, res);
        return res;
    }

    /** The testbed (one server with one service per API and URL) the chosen facts describe. */
    public static Testbed createResult(ScannedInformation<AuthorityType> types, Map<ApiInfo.Api, ScannedInformation<String>> urlsByApi,
                                       ScannedInformation<String> hrns, ScannedInformation<String> urns,
                                       Set<X509Certificate> trustedAuthCerts, @Nullable String trustedAlias) {
        String urn = urns.getMostTrustedValue();
        String hrn = hrns.getMostTrustedValue();
        AuthorityType type = types.getMostTrustedValue();
        GeniUrn geniUrn = urn == null ? null : GeniUrn.parse(urn);
        String tld = geniUrn == null ? null : geniUrn.getTopLevelAuthority();
        // The name falls back from the HRN to the URN's top-level authority and then to the whole
        // URN; with neither an HRN nor a URN, it is null.
        String name = hrn != null ? hrn : tld != null ? tld : urn;
        // Trusted certificates become PEM blocks joined by newlines, or null when none was
        // trusted.
        ServerBuilder server = new ServerBuilder().setName(name).setUrnTld(tld).setDefaultComponentManagerUrn(urn)
                .setServerType(type == null ? null : type.name()).setAllowedCertificateAlias(trustedAlias)
                .setCertificateChain(trustedAuthCerts.isEmpty() ? null
                        : trustedAuthCerts.stream().map(KeyUtil::x509certificateToPem).collect(Collectors.joining("\n")));
        // Adds one service per API entry; entries filled by scanUrl always hold a URL, because
        // each urlsFor call there is followed by an add.
        for (Map.Entry<ApiInfo.Api, ScannedInformation<String>> e : urlsByApi.entrySet()) {
            String url = e.getValue().getMostTrustedValue();
            if (url != null)
                server.addServiceBuilder(new ServiceBuilder().setApi(e.getKey().getName().getId())
                        .setApiVersion("" + e.getKey().getVersion()).setUrl(url).setUrn(urn));
        }
        return new TestbedBuilder().setLongName(name).setDefaultComponentManagerUrn(urn).addServerBuilder(server).create();
    }

    public ScannedInformation<AuthorityType> getTypes() { return types; }

    public ScannedInformation<String> getUrns() { return urns; }

    public ScannedInformation<String> getHrns() { return hrns; }

    public Map<ApiInfo.Api, ScannedInformation<String>> getUrlsByApi() { return urlsByApi; }

    public Set<X509Certificate> getTrustedAuthCerts() { return trustedAuthCerts; }

    public String getTrustedAlias() { return trustedAlias; }

    public boolean isConnectionSuccess() { return connectionSuccess; }

    public boolean isGetVersionSuccess() { return getVersionSuccess; }
}
