package be.zalbera.ilabt.jfed.util.debug_info;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.json.Service;
import be.zalbera.ilabt.jfed.lowlevel.GeniUser;
import be.zalbera.ilabt.jfed.lowlevel.connection.JFedConnection;

import javax.annotation.Nullable;

/** Creates the debug info (which user, which service) attached to connections. */
public class DebugInfoFactory {
    private DebugInfoFactory() {
    }

    public static JFedConnection.DebugInfo createFromService(@Nullable GeniUser user, @Nullable Service service) {
        return new JFedConnection.DebugInfo(service, user);
    }
}
