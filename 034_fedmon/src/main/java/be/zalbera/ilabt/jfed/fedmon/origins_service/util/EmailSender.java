/*
 * Sends plain-text mail through a configured SMTP server, either to the configured admin addresses
 * or to recipients the caller supplies. The public send methods first check the configuration.
 * They then queue a task on one background thread, and that task builds the message, sends it and
 * sleeps for the minimum delay, so mails go out one at a time and spaced apart. EmailSenderConfig
 * is built from JSON and parses every address up front, keeping the raw strings for writing back
 * out. The shared instance from getNoEmailSender accepts every call but never sends.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.util;

import be.zalbera.ilabt.jfed.util.IOUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailSender {
    private static final Logger LOG = LoggerFactory.getLogger(EmailSender.class);

    public static final String mailSubjectPrefix = "[Fedmon] ";
    /**
     * Used when the config gives no delay, so each queued mail is followed by ten seconds of idle
     * worker time before the next one starts.
     */
    public static final long DEFAULT_MIN_DELAY_BETWEEN_EMAILS_MS = 10000;

    @Nonnull
    private final EmailSenderConfig config;


    /**
     * True only for the shared no-mail instance; every send path and hasValidConfig return early
     * when it is set.
     */
    private final boolean neverSendMail;

    /**
     * Keeps both the raw strings, which the annotated getters write back to JSON, and the parsed
     * InternetAddress values, which JSON ignores, so a config round-trips through Jackson
     * unchanged while senders use addresses that are already parsed.
     */
    public static class EmailSenderConfig {
        @Nonnull
        private final InternetAddress from;
        @Nonnull
        private final List<InternetAddress> adminAddresses;
        @Nonnull
        private final String rawFrom;
        @Nonnull
        private final List<String> rawAdminAddresses;
        @Nonnull
        private final String smtpServer;
        private final String smtpUsername;
        private final String smtpPassword;
        private final Long minDelayBetweenMailsMs;

        public EmailSenderConfig(@JsonProperty("fromAddress") @Nonnull String fromAddress,
                                 @JsonProperty("adminAddresses") @Nonnull List<String> adminAddresses,
                                 @JsonProperty("smtpServer") @Nonnull String smtpServer,
                                 @JsonProperty("smtpUsername") @Nullable String smtpUsername,
                                 @JsonProperty("smtpPassword") @Nullable String smtpPassword,
                                 @JsonProperty("minDelayBetweenMailsMs") @Nullable Long minDelayBetweenMailsMs) throws AddressException {
            this.rawFrom = fromAddress;
            this.rawAdminAddresses = adminAddresses;
            // Parsing happens here, so a malformed from or admin address throws AddressException
            // and building the config fails, rather than a later send.
            this.from = new InternetAddress(fromAddress);
            this.adminAddresses = new ArrayList<>();
            for (String adminAddress : adminAddresses) {
                this.adminAddresses.add(new InternetAddress(adminAddress));
            }
            this.smtpServer = smtpServer;

            this.smtpUsername = smtpUsername;
            this.smtpPassword = smtpPassword;

            // Null is kept as is; getMinDelayBetweenEmailsMs substitutes the default when it reads
            // the value.
            this.minDelayBetweenMailsMs = minDelayBetweenMailsMs;
        }

        @JsonProperty("fromAddress")
        @Nonnull
        public String getRawFrom() {
            return rawFrom;
        }

        @JsonProperty("adminAddresses")
        @Nonnull
        public List<String> getRawAdminAddresses() {
            return rawAdminAddresses;
        }

        @JsonIgnore
        @Nonnull
        public InternetAddress getFrom() {
            return from;
        }

        @JsonIgnore
        @Nonnull
        public List<InternetAddress> getAdminAddresses() {
            return adminAddresses;
        }

        @JsonProperty
        @Nonnull
        public String getSmtpServer() {
            return smtpServer;
        }

        @JsonProperty
        @Nullable
        public String getSmtpUsername() {
            return smtpUsername;
        }

        @JsonProperty
        @Nullable
        public String getSmtpPassword() {
            return smtpPassword;
        }

        @JsonProperty
        @Nullable
        public Long getMinDelayBetweenMailsMs() {
            return minDelayBetweenMailsMs;
        }
    }

    public EmailSender(@Nonnull EmailSenderConfig config) {
        this.config = config;
        this.neverSendMail = false;
        // One worker thread runs queued mails in the order they were submitted. Because it is a
        // daemon thread it does not keep the JVM alive, so mails still queued at shutdown are not
        // sent.
        this.executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "EmailSender");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Builds the no-mail instance from a placeholder config and an executor that throws. The
     * neverSendMail checks in sendToAdmin and sendTo return before that executor is ever reached.
     */
    private EmailSender() {
        EmailSenderConfig configTemp;
        try {
            configTemp = new EmailSenderConfig("dummy@example.com", Collections.emptyList(),
                    "dummy", null, null, null);
        } catch (AddressException e) {
            throw new RuntimeException("Failed to init non mailing EmailSender");
        }
        this.config = configTemp;
        this.neverSendMail = true;
        this.executor = new Executor() {
            @Override
            public void execute(@Nonnull Runnable runnable) {
                throw new RuntimeException("should never be used");
            }
        };
    }

    /**
     * Single shared instance, created when the class is initialized.
     */
    private static final EmailSender noEmailSender = new EmailSender();

    @Nonnull
    public static EmailSender getNoEmailSender() {
        return noEmailSender;
    }

    @Nonnull
    private final Executor executor;

    /**
     * Example: a config value of 2000 gives 2000 ms, and a missing (null) value gives 10000 ms.
     */
    private long getMinDelayBetweenEmailsMs() {
        Long res = config.getMinDelayBetweenMailsMs();
        return (res==null)?DEFAULT_MIN_DELAY_BETWEEN_EMAILS_MS:res;
    }

    //THIS WILL BE A PASSWORD WHEN ACCESSED FROM JSON!!
    @Nonnull
    public EmailSenderConfig getConfig() {
        return config;
    }

    /**
     * Puts the id and the full stack trace into the body and passes it to sendToAdmin. The mail is
     * therefore sent asynchronously, and it is skipped without a valid config.
     */
    public void sendExceptionToAdmin(String id, Throwable e) {
        String message = "There was an exception in Fedmon.\n"
                + "ID: " + id + "\n\n"
                + "Stacktrace:\n" + IOUtils.exceptionToStacktraceString(e) + "\n";
        EmailSender.this.sendToAdmin(mailSubjectPrefix + " Unexpected error " + id, message);
    }

    /**
     * Returns at once; the mail is sent later on the worker thread, and a send failure there is
     * only logged and never reaches the caller.
     */
    public void sendToAdmin(final String subject, final String body) {
        if (neverSendMail || !hasValidConfig()) {
            LOG.debug("Email not configured: will not try to send");
            return;
        }
        // The sleep runs inside the same task after sending, so the single worker cannot start the
        // next mail until the delay has passed. With the default delay, three mails queued
        // together start at about 0 s, 10 s and 20 s, plus each one's send time.
        executor.execute(() -> {
            performSendToAdmin(subject, body);
            try {
                Thread.sleep(getMinDelayBetweenEmailsMs());
            } catch (InterruptedException e) {
                LOG.warn("In between mail sleep was interrupted. Will ignore it.", e);
            }
        });
        LOG.info("mail queued for sending to admin");
    }

    /**
     * Only strings containing '@' are parsed; the others are logged and dropped. A string with '@'
     * that still fails to parse throws AddressException to the caller before anything is queued.
     * hasValidConfig also requires admin addresses, so this method sends nothing without them.
     */
    public void sendTo(List<String> rawTos, final String subject, final String body) throws AddressException {
        if (neverSendMail || !hasValidConfig()) {
            LOG.debug("Email not configured: will not try to send");
            return;
        }
        final List<InternetAddress> tos = new ArrayList<>();
        // Example: ["a@b", "bob"] queues one mail to a@b and logs an error for "bob", while
        // ["bob"] alone queues nothing.
        for (String to : rawTos) {
            if (!to.contains("@")) {
                LOG.error("NOT AN EMAIL ADDRESS: " + to + "   (SKIPPING)");
                continue;
            }
            tos.add(new InternetAddress(to));
        }
        if (tos.isEmpty()) {
            LOG.info("mail NOT queued: no valid to addresses");
            return;
        }
        executor.execute(() -> {
            performSendEmail(tos, subject, body);
            try {
                Thread.sleep(getMinDelayBetweenEmailsMs());
            } catch (InterruptedException e) {
                LOG.warn("In between mail sleep was interrupted. Will ignore it.", e);
            }
        });
        LOG.info("mail queued for sending to " + tos);
    }

    /**
     * Repeats the checks made before queueing; if either fails, the mail is dropped without a log
     * line.
     */
    private void performSendToAdmin(@Nonnull String subject, @Nonnull String body) {
        if (neverSendMail) return;
        if (!hasValidConfig()) return;
        performSendEmail(config.getAdminAddresses(), subject, body);
    }

    private void performSendEmail(@Nonnull List<InternetAddress> tos, @Nonnull String subject, @Nonnull String body) {
        if (neverSendMail) return;
        if (!hasValidConfig()) return;
        // Writes mail.smtp.host into the JVM-wide system properties object itself, so the value is
        // visible to every other reader of System.getProperties.
        Properties sysProperties = System.getProperties();
        sysProperties.setProperty("mail.smtp.host", config.getSmtpServer());
        Session session;
        // Without a password the session gets no Authenticator. With one, the username and
        // password are handed over when the server asks for authentication, and a null username is
        // passed on as is.
        if (config.getSmtpPassword() == null) {
            // Session.getDefaultInstance returns the JVM-wide default session, which is created
            // with the properties given on the first such call.
            session = Session.getDefaultInstance(sysProperties);
        } else {
            session = Session.getInstance(sysProperties, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(config.getSmtpUsername(), config.getSmtpPassword());
                }
            });
        }
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(config.getFrom());
            // All recipients go into the TO header of a single message, so each recipient sees the
            // others' addresses.
            for (InternetAddress to : tos) {
                message.addRecipient(Message.RecipientType.TO, to);
            }
            message.setSubject(subject);
            message.setText(body);
            // Transport.send connects, sends and closes in one call. Any MessagingException,
            // including a rejected recipient, is caught below and only logged.
            Transport.send(message);
            LOG.info("mail successfully sent to " + tos);
        } catch (MessagingException e) {
            LOG.error("Error sending mail to " + tos + " using SMTP server " + config.getSmtpServer(), e);
        }
    }

    /**
     * Needs at least one admin address (even for sendTo), a from address and an SMTP server, while
     * credentials and delay are optional. Always false for the no-mail instance, whose placeholder
     * config also has an empty admin list.
     */
    public boolean hasValidConfig() {
        return !neverSendMail
                && config != null
                && config.getAdminAddresses() != null && ! config.getAdminAddresses().isEmpty()
                && config.getFrom() != null
                && config.getSmtpServer() != null;
    }
}
