package be.zalbera.ilabt.jfed.restapi.debugdata;

import be.zalbera.ilabt.jfed.restapi.dao.DebugDataDao;
import be.zalbera.ilabt.jfed.restapi.dropwizard.JFedRestApiDebugDataAppenderFactory;
import be.zalbera.ilabt.jfed.restapi.json.Experiment;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the debug data of recent experiments in memory (the 100 last used) and in the
 * experiment_debug_data table. While a REST call is served, the log lines of the serving thread
 * are added to that call's record through the debug-data appender.
 */
public class DebugDataManager {
    private final JFedRestApiDebugDataAppenderFactory.DebugDataAppender appender;
    private final DebugDataDao debugDataDao;
    private final Map<Long, ExperimentDDBuilder> experiments = new LinkedHashMap<Long, ExperimentDDBuilder>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Long, ExperimentDDBuilder> eldest) {
            return size() > 100;
        }
    };

    public DebugDataManager(JFedRestApiDebugDataAppenderFactory.DebugDataAppender appender, DebugDataDao debugDataDao) {
        this.appender = appender;
        this.debugDataDao = debugDataDao;
    }

    public void registerCallStart(ServerResourceMethodDDBuilder serverResourceMethodDD) {
        appender.register(serverResourceMethodDD);
    }

    public void registerCallEnd(ServerResourceMethodDDBuilder serverResourceMethodDD, ExperimentDDBuilder experimentDD) {
        appender.unregister(serverResourceMethodDD);
    }

    /** A new experiment: kept and inserted. */
    public synchronized void addExperiment(ExperimentDDBuilder experimentDD) {
        experiments.put(experimentDD.getId(), experimentDD);
        debugDataDao.insert(experimentDD);
    }

    /** The debug data of the experiment: from memory, else from the DB, else a new empty record. */
    public synchronized ExperimentDDBuilder getExperiment(Experiment experiment) {
        ExperimentDDBuilder res = find(experiment.getId());
        if (res == null) {
            res = new ExperimentDDBuilder(experiment);
            experiments.put(experiment.getId(), res);
            debugDataDao.insert(res);
        }
        return res;
    }

    public synchronized ExperimentDD getExperimentDD(Long id) {
        final ExperimentDDBuilder res = find(id);
        return res == null ? null : res.create();
    }

    public synchronized void save(ExperimentDDBuilder experimentDD) {
        if (debugDataDao.update(experimentDD) == 0) debugDataDao.insert(experimentDD);
    }

    private ExperimentDDBuilder find(Long id) {
        ExperimentDDBuilder res = experiments.get(id);
        if (res == null) {
            res = debugDataDao.getExperimentDD(id);
            if (res != null) experiments.put(id, res);
        }
        return res;
    }
}
