/*
 * Supplies the options for a geni_update_users operational action on the slivers of one slice at
 * one server. The call itself is made by OperationalActionTask. This class only turns the given
 * UserSpec list into the geni_users option.
 */
package be.zalbera.ilabt.jfed.highlevel.tasks;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Server;
import be.zalbera.ilabt.jfed.highlevel.model.Slice;
import be.zalbera.ilabt.jfed.highlevel.util.AggregateManagerWrapperFactory;
import be.zalbera.ilabt.jfed.lowlevel.api.user_spec.UserSpec;

import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.annotation.Nonnull;

/** Puts a new set of users and their SSH keys on all slivers of the slice at one AM: geni_update_users. */
public class EditSshKeysTask extends OperationalActionTask {
    private final List<UserSpec> userSpecs;

    public EditSshKeysTask(@Nonnull Slice slice, @Nonnull Server server, @Nonnull List<UserSpec> userSpecs,
                           @Nonnull AggregateManagerWrapperFactory amFactory, @Nonnull HighLevelTaskFactory hltf) {
        // The empty sliver URN list is the same form restartSlice and reloadOS use for all slivers
        // of the slice at the server.
        super("Update SSH keys of slice " + slice.getName() + " @ " + server.getName(), slice, server, Collections.emptyList(), "geni_update_users", amFactory, hltf);
        this.userSpecs = userSpecs;
    }

    @Override
    protected Map<String, ?> getOptions() {
        // Each user becomes a map with its URN and a fresh copy of its key list. For example, two
        // UserSpecs give a geni_users list of two maps, in input order.
        Vector<Object> users = new Vector<>();
        for (UserSpec u : userSpecs) {
            Hashtable<String, Object> h = new Hashtable<>();
            h.put("urn", u.getUrn());
            h.put("keys", new Vector<Object>(u.getSshKeys()));
            users.add(h);
        }
        // The returned option map holds only the geni_users key, and singletonMap makes it
        // immutable.
        return Collections.singletonMap("geni_users", users);
    }
}
