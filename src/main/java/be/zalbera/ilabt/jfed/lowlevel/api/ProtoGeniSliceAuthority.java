/*
 * Calls a ProtoGENI slice authority, whose methods take a single struct of named arguments.
 * isBusyReply reads the geni code from a reply so that busy replies can be recognised.
 * resolveUserSlices sends a Resolve for a user and extracts the slice URNs from the reply value.
 * The reply parsing accepts an array or a list of slices, and yields an empty list when the value
 * has any other shape.
 */
package be.zalbera.ilabt.jfed.lowlevel.api;

import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.lowlevel.AnyCredential;
import be.zalbera.ilabt.jfed.lowlevel.ApiInfo;
import be.zalbera.ilabt.jfed.lowlevel.JFedException;
import be.zalbera.ilabt.jfed.lowlevel.XMLRPCCallDetails;
import be.zalbera.ilabt.jfed.lowlevel.connection.SfaConnection;
import be.zalbera.ilabt.jfed.preferences.JFedPreferences;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Client of the ProtoGENI slice authority (the "registry" of Emulab-based testbeds). Its calls take one struct of
 * named arguments and reply {code, value, output}.
 */
public class ProtoGeniSliceAuthority extends AbstractApi {

    public ProtoGeniSliceAuthority(@Nullable Logger logger, @Nullable JFedPreferences jFedPreferences) {
        // The API is identified as PROTOGENI_SA version 1.
        super(logger, new ApiInfo.Api(ApiInfo.ApiName.PROTOGENI_SA, 1), jFedPreferences);
    }

    @Override
    public String getName() {
        return "ProtoGENI Slice Authority";
    }

    @Override
    protected boolean isBusyReply(XMLRPCCallDetails res) {
        // A null call result is never busy. Otherwise the geni code read from the result value is
        // compared with GENIRESPONSE_BUSY's code, 14.
        return res != null && AbstractGeniAggregateManager.getGeniCode(res.getResultValueObject()) == GeniAMResponseCode.GENIRESPONSE_BUSY.getCode();
    }

    /** Resolve of a user: the URNs of the slices the registry holds for the user (value "slices"). */
    public AbstractFederationApi.FederationApiReply<List<GeniUrn>> resolveUserSlices(@Nonnull SfaConnection con, @Nonnull AnyCredential userCredential,
                                                                                   @Nonnull GeniUrn userUrn) throws JFedException {
        // The credential is sent as its XML text, and the type is fixed to "User".
        Hashtable<String, Object> params = new Hashtable<>();
        params.put("credential", userCredential.getCredentialXml());
        params.put("urn", userUrn.toString());
        params.put("type", "User");
        // The whole request is one struct argument.
        return executeXmlRpc(con, "resolveUserSlices", "Resolve", args(params),
                makeMethodParameters("userCredential", userCredential, "userUrn", userUrn),
                d -> AbstractFederationApi.makeReply(d, v -> {
                    // A non-map value, or one without "slices", gives null here and ends as an
                    // empty result list.
                    Object slices = v instanceof Map ? ((Map<?, ?>) v).get("slices") : null;
                    // The slices may arrive as an Object[] or as a List. Any other type gives an
                    // empty list.
                    List<?> items = slices instanceof Object[] ? Arrays.asList((Object[]) slices) : slices instanceof List ? (List<?>) slices : Collections.emptyList();
                    List<GeniUrn> res = new ArrayList<>();
                    for (Object o : items) {
                        // String.valueOf turns each item into text before parsing. Items that do
                        // not parse as URNs are dropped.
                        GeniUrn urn = GeniUrn.parse(String.valueOf(o));
                        if (urn != null)
                            res.add(urn);
                    }
                    return res;
                }));
    }
}
