package be.zalbera.ilabt.jfed.lowlevel;

import java.util.Date;

/**
 * What was sent and received in one HTTP call.
 */
public interface HttpCallDetails {
    String getServerUrl();

    String getRequestHttpRequestLine();

    String getRequestHttpHeaders();

    String getRequestHttpContent();

    int getResultHttpStatusCode();

    String getResultHttpStatusLine();

    String getResultHttpHeaders();

    String getResultHttpContent();

    Date getStartTime();

    Date getStopTime();
}
