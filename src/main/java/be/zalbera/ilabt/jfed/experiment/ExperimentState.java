package be.zalbera.ilabt.jfed.experiment;

/**
 * The life cycle of an experiment, driven by the ExperimentController.
 */
public enum ExperimentState {
    PENDING, CREATED, RESERVING, FUTURE_RESERVATION, ALLOCATING, PROVISIONING, WAIT_FOR_READY,
    TESTING, TESTING_CONNECTIVITY, TESTING_LINKS, SETUP_SOFTWARE, READY,
    RESTORING, RESTORED, RENEW_EXISTING, EXPIRING,
    FAILING, FAILED, TIMEOUT_WAITING,
    DELETING, EXPIRED, EMPTY, EXPIRED_OR_EMPTY, UNKNOWN;

    /** True while the experiment is being set up, or is up and running. */
    public boolean isActiveState() {
        switch (this) {
            case PENDING: case CREATED: case RESERVING: case FUTURE_RESERVATION: case ALLOCATING: case PROVISIONING:
            case WAIT_FOR_READY: case TESTING: case TESTING_CONNECTIVITY: case TESTING_LINKS: case SETUP_SOFTWARE:
            case READY: case RESTORING: case RESTORED: case RENEW_EXISTING: case EXPIRING:
                return true;
            default:
                return false;
        }
    }

    /** True once the experiment's resources are gone (or going) for good. */
    public boolean isTerminated() {
        switch (this) {
            case DELETING: case EXPIRED: case EMPTY: case EXPIRED_OR_EMPTY:
                return true;
            default:
                return false;
        }
    }
}
