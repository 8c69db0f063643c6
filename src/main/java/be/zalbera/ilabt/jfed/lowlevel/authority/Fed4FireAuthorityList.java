package be.zalbera.ilabt.jfed.lowlevel.authority;

/**
 * The authority list of the federation, as published by the federation monitor web API.
 */
public final class Fed4FireAuthorityList {
    private Fed4FireAuthorityList() {
    }

    /** The federation's list could not be fetched because there is no Internet connection. */
    public static class OfflineException extends Exception {
        public OfflineException(String message) {
            super(message);
        }

        public OfflineException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
