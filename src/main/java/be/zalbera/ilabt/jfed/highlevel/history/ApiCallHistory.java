package be.zalbera.ilabt.jfed.highlevel.history;

import be.zalbera.ilabt.jfed.log.ApiCallDetails;
import be.zalbera.ilabt.jfed.log.Logger;
import be.zalbera.ilabt.jfed.log.ResultListener;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/** The API calls a logger reports, in order, as a list a view can show (changed on the JavaFX thread). */
public class ApiCallHistory implements ResultListener {
    private final ObservableList<ApiCallDetails> apiCallDetails = FXCollections.observableArrayList();

    public ApiCallHistory(Logger logger) {
        logger.addResultListener(this);
    }

    @Override
    public void onResult(ApiCallDetails details) {
        if (Platform.isFxApplicationThread())
            apiCallDetails.add(details);
        else
            Platform.runLater(() -> apiCallDetails.add(details));
    }

    public ObservableList<ApiCallDetails> getApiCallDetails() {
        return apiCallDetails;
    }
}
