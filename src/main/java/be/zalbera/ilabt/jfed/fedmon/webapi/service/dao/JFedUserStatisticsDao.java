/*
 * Turns stored jFed login records into per-period usage statistics, and stores new records. Each
 * record is a login instant plus a UserInfo, kept as jsonb in jfed_user_stats. get reads every
 * record from the last maxDays days through getAll and skips a fixed set of test accounts.
 * truncateTo and truncateUpTo then give each login a UTC bucket [start, end), and each record is
 * added to that bucket's AggUserStatistics. Every AggUserStatistics belongs to a single bucket and
 * is filled only through add, one login at a time.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.dao;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.UserInfo;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.dropwizard.jackson.Jackson;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.TemporalAdjusters;
import java.time.temporal.TemporalUnit;
import java.time.temporal.UnsupportedTemporalTypeException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.skife.jdbi.v2.sqlobject.Bind;
import org.skife.jdbi.v2.sqlobject.BindBean;
import org.skife.jdbi.v2.sqlobject.SqlQuery;
import org.skife.jdbi.v2.sqlobject.SqlUpdate;
import org.skife.jdbi.v2.sqlobject.customizers.RegisterMapper;
import org.skife.jdbi.v2.sqlobject.mixins.GetHandle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDBI builds the SQL methods of this abstract class, and rows from its queries are turned into
 * JFedUserStatistic by JFedUserStatisticsMapper.
 */
@RegisterMapper(JFedUserStatisticsMapper.class)
public abstract class JFedUserStatisticsDao implements GetHandle {

    private static final Logger LOG = LoggerFactory.getLogger(JFedUserStatisticsDao.class);

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AggUserStatistics {
        @Nonnull
        private final Instant bucketStart;
        @Nonnull
        private final Instant bucketEnd;

        /**
         * Counts every login in the bucket, repeat logins by the same user included.
         */
        @Nonnull
        private int loginCount;

        @Nonnull
        private int uniqueUsers;


        /**
         * The keys are UTC hours 0 to 23 and UTC day names; the constructor fills them with zeros
         * so every hour and day appears in the output, even with no logins.
         */
        @Nonnull
        private final Map<Integer, Integer> loginHourCounts = new HashMap<>(); // UTC
        @Nonnull
        private final Map<String, Integer> loginDayCounts = new HashMap<>(); // UTC


        @Nonnull
        private final Map<String, Integer> usersPerAuth = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerJFedVersion = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerJavaVendor = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerJavaVersion = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerJavaSpec = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerArch = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerOsVersion = new HashMap<>();
        @Nonnull
        private final Map<String, Integer> usersPerOs = new HashMap<>();

        /**
         * URNs already seen in this bucket; it decides which logins count toward the per-user maps
         * below.
         */
        @Nonnull
        private final Set<String> users = new HashSet<>();

        /**
         * uniqueUsers is kept equal to users.size() by add, so it starts at 0 here.
         */
        public AggUserStatistics(@Nonnull final Instant bucketStart, @Nonnull final Instant bucketEnd) {
            this.bucketStart = bucketStart;
            this.bucketEnd = bucketEnd;
            loginCount = 0;
            uniqueUsers = 0;

            for(int h = 0; h < 24; h++)
                loginHourCounts.put(h, 0);

            for(DayOfWeek day : DayOfWeek.values())
                loginDayCounts.put(day.toString(), 0);
        }

        /**
         * A null key is dropped rather than counted, so a missing version field leaves the maps
         * unchanged; a new key starts at 1.
         */
        private static <T> void inc(final @Nonnull Map<T, Integer> map, final @Nullable T key) {
            if(key != null)
                map.compute(key, (k, v) -> (v == null) ? 1 : v + 1);
        }

        /**
         * Groups OS strings case-insensitively by prefix into Linux, Mac or Windows, and otherwise
         * keeps the first space-separated word, so "FreeBSD 13.1" becomes "FreeBSD"; null gives
         * "unknown".
         */
        @Nonnull
        private static String extractOs(final @Nullable String osVersion) {
            if(osVersion == null)
                return "unknown";
            if(osVersion.toLowerCase(Locale.ROOT).startsWith("linux"))
                return "Linux";
            if(osVersion.toLowerCase(Locale.ROOT).startsWith("mac"))
                return "Mac";
            if(osVersion.toLowerCase(Locale.ROOT).startsWith("windows"))
                return "Windows";
            return Arrays.stream(osVersion.strip().split(" "))
                    .findFirst()
                    .orElse("unknown");
        }

        /**
         * The login must fall in [bucketStart, bucketEnd), which the asserts check when assertions
         * are on. Hour and day counts go up on every call, but the per-auth, version, Java, arch
         * and OS maps count a URN only once per bucket, using the UserInfo from its first login.
         */
        public void add(final @Nonnull Instant login, final @Nonnull UserInfo userInfo) {
            assert login.isBefore(bucketEnd);
            assert login.isAfter(bucketStart) || login.equals(bucketStart);

            loginCount++;

            // Set.add returns false for a URN already present, which marks a repeat login.
            final boolean newUser = users.add(userInfo.getUrn());
            uniqueUsers = users.size();

            final int hour = login.atZone(ZoneOffset.UTC).getHour();
            final DayOfWeek day = login.atZone(ZoneOffset.UTC).getDayOfWeek();

            inc(loginHourCounts, hour);
            inc(loginDayCounts, day.toString());

            if(!newUser) // ignore if multiple logins from same user
                return;

            final GeniUrn userUrn = GeniUrn.parse(userInfo.getUrn());
            // A URN that GeniUrn cannot parse is counted under "no user"; otherwise the user is
            // grouped by top-level authority, with the sub-authority left out.
            final String auth = (userUrn == null) ? "no user" : userUrn.getTopLevelAuthority_withoutSubAuth();

            inc(usersPerAuth, auth);
            inc(usersPerJFedVersion, userInfo.getVersion().getjFed());
            inc(usersPerJavaVendor, userInfo.getVersion().getJavaVendor());
            inc(usersPerJavaVersion, userInfo.getVersion().getJava());
            inc(usersPerJavaSpec, userInfo.getVersion().getJavaSpec());
            inc(usersPerArch, userInfo.getVersion().getArch());

            // The same raw OS string feeds two maps: usersPerOs holds the grouped name from
            // extractOs, and usersPerOsVersion holds the full string as sent.
            inc(usersPerOs, extractOs(userInfo.getVersion().getOs()));
            inc(usersPerOsVersion, userInfo.getVersion().getOs()); // not normalized

        }

        @Nonnull
        @JsonProperty
        public Instant getBucketStart() {
            return bucketStart;
        }

        @Nonnull
        @JsonProperty
        public Instant getBucketEnd() {
            return bucketEnd;
        }

        @JsonProperty
        public int getLoginCount() {
            return loginCount;
        }

        @JsonProperty
        public int getUniqueUsers() {
            return uniqueUsers;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerAuth() {
            return usersPerAuth;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerJFedVersion() {
            return usersPerJFedVersion;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerJavaVendor() {
            return usersPerJavaVendor;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerJavaVersion() {
            return usersPerJavaVersion;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerJavaSpec() {
            return usersPerJavaSpec;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerArch() {
            return usersPerArch;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerOs() {
            return usersPerOs;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getUsersPerOsVersion() {
            return usersPerOsVersion;
        }

        @Nonnull
        @JsonProperty()
        public Map<Integer, Integer> getLoginHourCounts() {
            return loginHourCounts;
        }

        @Nonnull
        @JsonProperty()
        public Map<String, Integer> getLoginDayCounts() {
            return loginDayCounts;
        }


        /**
         * Pretty-printed JSON of the getters for logging. A serialisation error is logged and its
         * message returned, so toString never throws.
         */
        @Override
        public String toString() {
            final ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper
                        .writerWithDefaultPrettyPrinter()
                        .writeValueAsString(this);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting to JSON", e);
                return "Exception converting to JSON: " + e.getMessage();
            }
        }

    }


    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class JFedUserStatistic {
        @Nonnull
        private final Instant login;
        @Nonnull
        private final UserInfo userInfo;

        @JsonCreator
        public JFedUserStatistic(@Nonnull @JsonProperty("login") final Instant login, @Nonnull @JsonProperty("userInfo") final UserInfo userInfo) {
            this.login = login;
            this.userInfo = userInfo;
        }

        @Nonnull
        @JsonProperty
        public Instant getLogin() {
            return login;
        }

        @Nonnull
        @JsonProperty
        public UserInfo getUserInfo() {
            return userInfo;
        }

        @Nonnull
        @JsonIgnore
        public String getUserInfoAsJsonString() {
            final ObjectMapper mapper = Jackson.newObjectMapper();
            try {
                return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(userInfo);
            } catch (JsonProcessingException e) {
                LOG.error("Exception converting triggeredMessages into JSON", e);
                throw new RuntimeException("Exception converting triggeredMessages into JSON");
            }
        }

        /**
         * Two records are equal only when both the login instant and the UserInfo match, and
         * hashCode uses the same two fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            JFedUserStatistic that = (JFedUserStatistic) o;
            return login.equals(that.login) && userInfo.equals(that.userInfo);
        }

        @Override
        public int hashCode() {
            return Objects.hash(login, userInfo);
        }

        @Override
        public String toString() {
            return "JFedUserStatistics{" +
                    "login=" + login +
                    ", userInfo=" + userInfo +
                    '}';
        }
    }


    /**
     * :asJsonString is taken from the UserInfo bean's asJsonString property and cast to jsonb.
     * This overload gives no login value.
     */
    @SqlUpdate("INSERT INTO jfed_user_stats (stats) VALUES (CAST(:asJsonString AS jsonb))")
    public abstract void logUserConfigRequest(@Nonnull @BindBean UserInfo userInfo);

    /**
     * Same insert, but with an explicit login time, for example when recording a login after it
     * happened.
     */
    @SqlUpdate("INSERT INTO jfed_user_stats (stats, login) VALUES (CAST(:asJsonString AS jsonb), :loginInstant)")
    public abstract void logUserConfigRequest(@Nonnull @BindBean UserInfo userInfo, @Nonnull @Bind("loginInstant") final Instant loginInstant);


    /**
     * Keeps rows whose login is later than the database's NOW() minus maxDays days, so maxDays = 7
     * returns the past week; the jsonb column is read back as text for the mapper.
     */
    @SqlQuery("SELECT login,CAST(stats AS text) AS stats_jsonstr FROM jfed_user_stats "
            + " WHERE login > NOW() - (:maxDays * INTERVAL '1 days')")
    protected abstract List<JFedUserStatistic> getAll(@Bind("maxDays") final int maxDays);


    /**
     * Rounds an instant down to the start of its UTC bucket. Units no longer than a day use
     * Instant.truncatedTo; YEARS, MONTHS and WEEKS are handled by calendar rules below, and any
     * other unit throws UnsupportedTemporalTypeException.
     */
    public static Instant truncateTo(final @Nonnull Instant in, final @Nonnull TemporalUnit trunc) {
        if(trunc.getDuration().getSeconds() <= java.time.temporal.ChronoUnit.DAYS.getDuration().getSeconds())
            return in.truncatedTo(trunc);

        if(trunc == java.time.temporal.ChronoUnit.YEARS) {
            return in.truncatedTo(java.time.temporal.ChronoUnit.DAYS)
                    .atOffset(ZoneOffset.UTC)
                    .with(TemporalAdjusters.firstDayOfYear())
                    .toInstant();
        } else if(trunc == java.time.temporal.ChronoUnit.MONTHS) {
            return in.truncatedTo(java.time.temporal.ChronoUnit.DAYS)
                    .atOffset(ZoneOffset.UTC)
                    .with(TemporalAdjusters.firstDayOfMonth())
                    .toInstant();
        } else if(trunc == java.time.temporal.ChronoUnit.WEEKS) {
            // Weeks begin on Monday: a Thursday has day value 4, so 4 - 1 = 3 days are subtracted,
            // landing on Monday at 00:00 UTC.
            Instant res = in.truncatedTo(java.time.temporal.ChronoUnit.DAYS);
            final DayOfWeek dayOfWeek = res.atOffset(ZoneOffset.UTC).getDayOfWeek();
            if(dayOfWeek != DayOfWeek.MONDAY) {
                assert DayOfWeek.MONDAY.getValue() == 1;
                res = res.minus(dayOfWeek.getValue() - 1, java.time.temporal.ChronoUnit.DAYS);
            }
            return res;
        } else {
            throw new UnsupportedTemporalTypeException("Unit " + trunc + " not supported");
        }
    }

    /**
     * Gives the exclusive end of the bucket containing the instant, which is the start of the next
     * bucket; for example, HOURS maps 10:37 to 11:00.
     */
    public static Instant truncateUpTo(final @Nonnull Instant in, final @Nonnull TemporalUnit trunc) {
        if(trunc.getDuration().getSeconds() <= java.time.temporal.ChronoUnit.DAYS.getDuration().getSeconds())
            return in.truncatedTo(trunc)
                    .plus(1, trunc);

        if(trunc == java.time.temporal.ChronoUnit.YEARS) {
            // Moving to the last day of the year or month and adding one day lands at 00:00 on the
            // first day of the next period, whatever the period's length.
            return in.truncatedTo(java.time.temporal.ChronoUnit.DAYS)
                    .atOffset(ZoneOffset.UTC)
                    .with(TemporalAdjusters.lastDayOfYear())
                    .plus(1, java.time.temporal.ChronoUnit.DAYS)
                    .toInstant();
        } else if(trunc == java.time.temporal.ChronoUnit.MONTHS) {
            return in.truncatedTo(java.time.temporal.ChronoUnit.DAYS)
                    .atOffset(ZoneOffset.UTC)
                    .with(TemporalAdjusters.lastDayOfMonth())
                    .plus(1, java.time.temporal.ChronoUnit.DAYS)
                    .toInstant();
        } else if(trunc == java.time.temporal.ChronoUnit.WEEKS) {
            // SUNDAY has value 7, so a Thursday (4) moves forward 3 days to Sunday and then one
            // more to the next Monday 00:00; a Monday moves 6 + 1 = 7 days.
            Instant res = in.truncatedTo(java.time.temporal.ChronoUnit.DAYS);
            final DayOfWeek dayOfWeek = res.atOffset(ZoneOffset.UTC).getDayOfWeek();
            res = res.plus(DayOfWeek.SUNDAY.getValue() - dayOfWeek.getValue(), java.time.temporal.ChronoUnit.DAYS);
            res = res.plus(1, java.time.temporal.ChronoUnit.DAYS);
            return res;
        } else {
            throw new UnsupportedTemporalTypeException("Unit " + trunc + " not supported");
        }
    }

    /**
     * Marks records from a fixed list of test accounts so get can leave them out. URNs are
     * compared in lower case, and records with no UserInfo or URN are never matched.
     */
    private static boolean isFTester(final @Nonnull JFedUserStatistic s) {
        if(s.getUserInfo() == null)
            return false;
        if(s.getUserInfo().getUrn() == null)
            return false;
       final List<String> ftesterUrns =  new ArrayList<>();
        ftesterUrns.add("urn:publicid:IDN+wall2.testbed.example+user+ftester".toLowerCase(Locale.ROOT));
        ftesterUrns.add("urn:publicid:IDN+lab.example+user+ftester".toLowerCase(Locale.ROOT));
        ftesterUrns.add("urn:publicid:IDN+ch.geni.net+user+testuser1".toLowerCase(Locale.ROOT));

        return ftesterUrns.contains(s.getUserInfo().getUrn().toLowerCase(Locale.ROOT));
    }

    /**
     * Buckets are keyed by their start instant, and each bucket's end is computed from that start,
     * so every login in a bucket shares the same start and end. An empty result from getAll gives
     * an empty list.
     */
    public List<AggUserStatistics> get(final int maxDays, final @Nonnull TemporalUnit aggregationUnit) {
        final List<JFedUserStatistic> raw = getAll(maxDays);
        if(raw.isEmpty())
            return Collections.emptyList();

        final Map<Instant, AggUserStatistics> res = new HashMap<>();
        for(JFedUserStatistic s : raw) {
            if (isFTester(s))
                continue; // ignore ftester activity

            final Instant bucketStart = truncateTo(s.getLogin(), aggregationUnit);
            final Instant bucketEnd = truncateUpTo(bucketStart, aggregationUnit);
            // The AggUserStatistics for a bucket is created only when the first login for that
            // bucket arrives, so periods with no logins have no entry.
            final AggUserStatistics agg = res.computeIfAbsent(bucketStart, key -> new AggUserStatistics(bucketStart, bucketEnd));
            agg.add(s.getLogin(), s.getUserInfo());
        }
        // The result comes from a HashMap, so the buckets are in no particular order.
        return new ArrayList<>(res.values());
    }

}
