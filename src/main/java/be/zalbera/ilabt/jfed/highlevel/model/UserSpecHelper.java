package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.GeniUserProvider;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.rspec.model.ModelRspec;
import be.zalbera.ilabt.jfed.util.GeniUrn;
import be.zalbera.ilabt.jfed.util.KeyUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Builds the users (URN + SSH keys) to put on new slivers. */
public final class UserSpecHelper {
    private UserSpecHelper() {
    }

    /** One UserSpec per member of the project whose keys are known (see ProjectMemberSshKeysTask). */
    @Nonnull
    public static List<UserSpec> getProjectMemberUserSpecs(@Nonnull String project, @Nonnull SfaModel sfaModel) {
        List<UserSpec> res = new ArrayList<>();
        for (GeniUrn member : sfaModel.getUsersBySubAuthority(project)) {
            List<String> keys = sfaModel.getUserSshKeys(member);
            if (keys != null)
                res.add(new UserSpec(member.toString(), keys));
        }
        return res;
    }

    /**
     * The users to put on new slivers: the logged in user (with the public key of its certificate, which jFed
     * also logs in with, and the user's keys in the model), merged with the users the request RSpec names.
     */
    @Nonnull
    public static List<UserSpec> getMergedUserSpecs(@Nonnull GeniUserProvider geniUserProvider, @Nonnull EasyModel easyModel,
                                                    @Nullable ModelRspec requestRspec) {
        List<UserSpec> own = new ArrayList<>();
        if (geniUserProvider.isUserLoggedIn()) {
            GeniUser user = geniUserProvider.getLoggedInGeniUser();
            own.add(new UserSpec(user.getUserUrnString(), KeyUtil.publicKeyToOpenSshAuthorizedKeysFormat(user.getPublicKey())));
        }
        return mergeUserSpecs(own, easyModel.getSfaModel().getUserKeys(), requestRspec == null ? null : requestRspec.getSshKeys());
    }

    /** One UserSpec per member of the slice whose keys are known (see SliceMembersSshKeysTask). */
    @Nonnull
    public static List<UserSpec> getSliceMemberUserSpecs(@Nonnull GeniUrn sliceUrn, @Nonnull EasyModel easyModel) {
        List<UserSpec> res = new ArrayList<>();
        Slice slice = easyModel.getSfaModel().getSlice(sliceUrn);
        if (slice == null)
            return res;
        for (GeniUrn member : new ArrayList<>(slice.getUsers())) {
            List<String> keys = easyModel.getSfaModel().getUserSshKeys(member);
            if (keys != null)
                res.add(new UserSpec(member.toString(), keys));
        }
        return res;
    }

    /** Merges the lists: one UserSpec per URN, with the keys of all specs for that URN (no duplicates). */
    @SafeVarargs
    @Nonnull
    public static List<UserSpec> mergeUserSpecs(@Nonnull Collection<UserSpec>... lists) {
        Map<String, Set<String>> keysByUrn = new LinkedHashMap<>();
        for (Collection<UserSpec> list : lists)
            if (list != null)
                for (UserSpec u : list)
                    keysByUrn.computeIfAbsent(u.getUrn(), x -> new LinkedHashSet<>()).addAll(u.getSshKeys());
        List<UserSpec> res = new ArrayList<>();
        keysByUrn.forEach((urn, keys) -> res.add(new UserSpec(urn, keys)));
        return res;
    }
}
