package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.connection.HttpConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.http.entity.ContentType;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the reputation service (REST, JSON): the quality-of-experience questionnaires still open for a slice, and
 * the scores a user gives to the slivers of a slice.
 */
public class ReputationService extends RestApi {

    public ReputationService(@Nullable Logger logger, @Nullable JFedPreferences jFedPreferences) {
        super(logger, new ApiInfo.Api(ApiInfo.ApiName.REPUTATION_SERVICE, 1), jFedPreferences);
    }

    @Override
    public String getName() {
        return "Reputation Service";
    }

    /** GET questionnaires/pending?slice=..&amp;user=..: a JSON array of the questionnaires the user has not answered yet. */
    public RestReply<String> listPendingQuestionnaires(@Nonnull HttpConnection con, @Nonnull GeniUrn sliceUrn, @Nonnull GeniUrn userUrn) throws JFedException {
        String relUrl = "questionnaires/pending?slice=" + URLEncoder.encode(sliceUrn.toString(), StandardCharsets.UTF_8)
                + "&user=" + URLEncoder.encode(userUrn.toString(), StandardCharsets.UTF_8);
        return internalGet(con, "listPendingQuestionnaires", relUrl, makeMethodParameters("sliceUrn", sliceUrn, "userUrn", userUrn), null);
    }

    /** POST reputation: the scores (overall, quality, availability) of a user for slivers of a slice. */
    public RestReply<String> registerReputation(@Nonnull HttpConnection con, @Nonnull GeniUrn sliceUrn, @Nonnull GeniUrn userUrn,
                                                @Nonnull Collection<GeniUrn> sliverUrns, int overallScore, int qualityScore,
                                                int availabilityScore) throws JFedException {
        JSONObject request = new JSONObject();
        request.put("slice_urn", sliceUrn.toString());
        request.put("user_urn", userUrn.toString());
        JSONArray slivers = new JSONArray();
        for (GeniUrn sliverUrn : sliverUrns)
            slivers.put(sliverUrn.toString());
        request.put("sliver_urns", slivers);
        request.put("overall", overallScore);
        request.put("quality", qualityScore);
        request.put("availability", availabilityScore);
        return internalPost(con, "registerReputation", "reputation",
                makeMethodParameters("sliceUrn", sliceUrn, "userUrn", userUrn, "sliverUrns", sliverUrns, "overall", overallScore,
                        "quality", qualityScore, "availability", availabilityScore),
                null, ContentType.APPLICATION_JSON, request.toString());
    }
}
