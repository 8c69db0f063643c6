package be.zalbera.ilabt.jfed.util;

import javax.annotation.Nullable;
import java.util.List;

/**
 * Callbacks through which API calls ask the user for info they lack (set by the GUI; without GUI they are null):
 * a login for another service, the BonFIRE groups, the project to use.
 */
public class ExtraInfoCallback {
    /** The user has no account for the service asked. */
    public static class NoAccountException extends RuntimeException {
        public NoAccountException() {
            super("The user has no account for this service");
        }
    }

    public static class NoBonfireAccountException extends NoAccountException {
    }

    public interface AnyLoginCallback {
        /** @throws NoAccountException if the user has no account */
        JFedPasswordManager.LoginInfo getLogin(String serviceName, String friendlyServiceName);
    }

    public interface BonfireLoginCallback {
        /** @return the BonFIRE groups to use, or null if the user gave none */
        String getBonfireGroups();
    }

    @FunctionalInterface
    public interface FederationApiProjectSelectionCallback {
        /** @return the chosen project, or null if the user chose none */
        @Nullable
        GeniUrn selectProject(List<GeniUrn> projectUrns);
    }

    private static volatile AnyLoginCallback anyLoginCallback;
    private static volatile BonfireLoginCallback bonfireLoginCallback;
    private static volatile FederationApiProjectSelectionCallback federationApiProjectSelectionCallback;

    private ExtraInfoCallback() {
    }

    public static void setAnyLoginCallback(AnyLoginCallback callback) {
        anyLoginCallback = callback;
    }

    @Nullable
    public static AnyLoginCallback getAnyLoginCallback() {
        return anyLoginCallback;
    }

    public static void setBonfireLoginCallback(BonfireLoginCallback callback) {
        bonfireLoginCallback = callback;
    }

    @Nullable
    public static BonfireLoginCallback getBonfireLoginCallback() {
        return bonfireLoginCallback;
    }

    public static void setFederationApiProjectSelectionCallback(FederationApiProjectSelectionCallback callback) {
        federationApiProjectSelectionCallback = callback;
    }

    @Nullable
    public static FederationApiProjectSelectionCallback getFederationApiProjectSelectionCallback() {
        return federationApiProjectSelectionCallback;
    }
}
