package be.zalbera.ilabt.jfed.highlevel.model;

import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;
import be.zalbera.ilabt.jfed.util.GeniUrn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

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
