/*
 * Builds a logback SiftingAppender that routes each event by the value of the configured MDC key.
 * For each new value it creates a file appender writing to that value's file in the log directory,
 * and all of them share one layout. The level threshold and the configured filters are attached to
 * the sifting appender, which is then wrapped by Dropwizard's async appender factory.
 */
package be.zalbera.ilabt.jfed.restapi.dropwizard;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.sift.MDCBasedDiscriminator;
import ch.qos.logback.classic.sift.SiftingAppender;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.LayoutBase;
import ch.qos.logback.core.encoder.LayoutWrappingEncoder;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.dropwizard.logging.AbstractAppenderFactory;
import io.dropwizard.logging.async.AsyncAppenderFactory;
import io.dropwizard.logging.filter.LevelFilterFactory;
import io.dropwizard.logging.layout.LayoutFactory;

import java.io.File;

import javax.validation.constraints.NotNull;

/**
 * Logging appender (type {@code jFedRestApiSifting} in the server YAML) that writes one log file per
 * value of an MDC key (for example {@code experimentId}): {@code <logDirectory>/<mdcKey>-<value>.log}.
 * Lines without the key go to {@code <mdcKey>-none.log}.
 */
@JsonTypeName("jFedRestApiSifting")
public class JFedRestApiSiftingAppenderFactory extends AbstractAppenderFactory<ILoggingEvent> {
    @NotNull
    private String mdcKey = "experimentId";
    @NotNull
    private String logDirectory = "logs";

    @JsonProperty
    public String getMdcKey() {
        return mdcKey;
    }

    @JsonProperty
    public void setMdcKey(String mdcKey) {
        this.mdcKey = mdcKey;
    }

    @JsonProperty
    public String getLogDirectory() {
        return logDirectory;
    }

    @JsonProperty
    public void setLogDirectory(String logDirectory) {
        this.logDirectory = logDirectory;
    }

    @Override
    public Appender<ILoggingEvent> build(LoggerContext context, String applicationName,
                                         LayoutFactory<ILoggingEvent> layoutFactory,
                                         LevelFilterFactory<ILoggingEvent> levelFilterFactory,
                                         AsyncAppenderFactory<ILoggingEvent> asyncAppenderFactory) {
        // One layout is built up front and shared by the encoders of every per-value file
        // appender.
        final LayoutBase<ILoggingEvent> layout = buildLayout(context, layoutFactory);
        final MDCBasedDiscriminator discriminator = new MDCBasedDiscriminator();
        discriminator.setKey(mdcKey);
        discriminator.setDefaultValue("none");
        // Started here, before it is handed to the appender, so it is active when the first event
        // is routed.
        discriminator.start();

        final SiftingAppender appender = new SiftingAppender();
        appender.setContext(context);
        appender.setName("jFedRestApiSifting-" + mdcKey);
        appender.setDiscriminator(discriminator);
        // The sifting appender calls this the first time it sees a value. mdcKey and logDirectory
        // are read from the fields when it runs, so with the defaults the value 42 goes to
        // logs/experimentId-42.log on Unix-like systems.
        appender.setAppenderFactory((ctx, value) -> {
            final LayoutWrappingEncoder<ILoggingEvent> encoder = new LayoutWrappingEncoder<>();
            encoder.setContext(ctx);
            encoder.setLayout(layout);
            encoder.start();
            final FileAppender<ILoggingEvent> file = new FileAppender<>();
            file.setContext(ctx);
            file.setName(mdcKey + "-" + value);
            file.setFile(new File(logDirectory, mdcKey + "-" + value + ".log").getPath());
            file.setEncoder(encoder);
            file.start();
            return file;
        });
        // The filters sit on the sifting appender, so an event below the threshold is dropped
        // before any per-value file appender is created for it.
        appender.addFilter(levelFilterFactory.build(threshold));
        getFilterFactories().forEach(f -> appender.addFilter(f.build()));
        appender.start();
        // The sifting appender is started before wrapping, and logback receives the async wrapper
        // built from the configured factory.
        return wrapAsync(appender, asyncAppenderFactory);
    }
}
