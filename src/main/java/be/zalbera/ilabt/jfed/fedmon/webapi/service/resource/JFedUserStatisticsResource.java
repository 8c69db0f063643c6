/*
 * Admin-only endpoint that returns aggregated GUI config request statistics. The caller's access
 * is checked first, then the per parameter is mapped to a ChronoUnit, and days and the unit are
 * passed to the DAO, which does the aggregation.
 */
package be.zalbera.ilabt.jfed.fedmon.webapi.service.resource;

import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonAccess;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.app.FedmonWebApiServiceConfiguration;
import be.zalbera.ilabt.jfed.fedmon.webapi.service.dao.JFedUserStatisticsDao;

import com.codahale.metrics.annotation.Timed;

import java.time.temporal.ChronoUnit;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/** Statistics of the GUI config requests (logins) of the last days, per day/week/month (ADMIN). */
@Path("/jfed-user-statistics")
@Produces(MediaType.APPLICATION_JSON)
public class JFedUserStatisticsResource {
    private final JFedUserStatisticsDao dao;
    private final FedmonWebApiServiceConfiguration configuration;

    public JFedUserStatisticsResource(JFedUserStatisticsDao dao, FedmonWebApiServiceConfiguration configuration) {
        this.dao = dao;
        this.configuration = configuration;
    }

    @GET
    @Timed
    public List<JFedUserStatisticsDao.AggUserStatistics> get(@QueryParam("days") @DefaultValue("30") int days,
                                                             @QueryParam("per") @DefaultValue("day") String per,
                                                             @Context HttpServletRequest request) {
        // Checked before per is parsed, so a caller without ADMIN gets the access error even when
        // per is invalid.
        configuration.assureAccessAllowed(FedmonAccess.ADMIN, request);
        final ChronoUnit unit;
        // Matching is case-insensitive, so "Week" selects WEEKS. An empty or unknown value gives a
        // 400. days is passed on without any range check.
        switch (per.toLowerCase()) {
            case "day": unit = ChronoUnit.DAYS; break;
            case "week": unit = ChronoUnit.WEEKS; break;
            case "month": unit = ChronoUnit.MONTHS; break;
            default: throw new BadRequestException("per must be day, week or month");
        }
        return dao.get(days, unit);
    }
}
