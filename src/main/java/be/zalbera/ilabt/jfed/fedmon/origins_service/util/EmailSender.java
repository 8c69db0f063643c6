/*
 * Sends plain-text mail over SMTP, to the configured admin addresses or to given recipients,
 * without blocking the caller. Each public send method first checks that sending is enabled and
 * the config is usable. It then queues a job on a single-threaded executor. The job builds and
 * sends the message, then sleeps the minimum delay, so queued mails go out one at a time at least
 * that far apart. Send failures are logged, not thrown. A shared instance with a placeholder
 * config has sending turned off, and every send request to it returns without doing anything.
 */
package be.zalbera.ilabt.jfed.fedmon.origins_service.util;

import be.zalbera.ilabt.jfed.util.IOUtils;
import be.zalbera.ilabt.jfed.util.ThreadFactoryUtil;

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
     * 10 000 ms, used when the config leaves the delay null.
     */
    public static final long DEFAULT_MIN_DELAY_BETWEEN_EMAILS_MS = 10*1000;

    //config
    @Nonnull
    private final EmailSenderConfig config;

    // Never send real mail if true. Used when no email config is provided in settings.
    private final boolean neverSendMail;

    /**
     * Only one mail job runs at a time on this single worker, so each job's trailing sleep holds
     * back the next one.
     */
    @Nonnull
    private final Executor executor;

    /**
     * Sending is enabled here, but every send still has to pass hasValidConfig, so a config with
     * no admin addresses sends nothing at all.
     */
    public EmailSender(@Nonnull EmailSenderConfig config) {
        this.config = config;
        neverSendMail = false;
        this.executor = Executors.newSingleThreadExecutor(ThreadFactoryUtil.getFactory("email-sender-pool"));
    }

    /**
     * Builds the disabled sender. The placeholder config only fills the non-null field, and a bad
     * placeholder address would surface as a RuntimeException. The executor throws if it is run,
     * but each send method returns before reaching it because neverSendMail is set.
     */
    private EmailSender() {
        try {
            config = new EmailSenderConfig("dummy@example.com", Collections.emptyList(), "dummy", null, null, null);
        } catch (AddressException e) {
            throw new RuntimeException("Failed to init non mailing EmailSender");
        }
        neverSendMail = true;
        executor = new Executor() {
            @Override
            public void execute(@Nonnull Runnable runnable) {
                throw new RuntimeException("should never be used");
            }
        };
    }
    /**
     * Created once when the class loads and shared by every caller without mail settings.
     */
    private static final EmailSender noEmailSender = new EmailSender();
    @Nonnull
    public static EmailSender getNoEmailSender() {
        return noEmailSender;
    }

    /**
     * A configured 0 means no pause between mails; null falls back to the 10 second default.
     */
    private long getMinDelayBetweenEmailsMs() {
        Long res = config.getMinDelayBetweenMailsMs();
        return res == null ? DEFAULT_MIN_DELAY_BETWEEN_EMAILS_MS : res;
    }

    @Nonnull
    public EmailSenderConfig getConfig() {
        return config;
    }

    /**
     * Mails the id and the full stack trace to the admins. For id "x1" the subject is the prefix
     * followed by " Unexpected error x1".
     */
    public void sendExceptionToAdmin(String id, Throwable e) {
        String message = "There was an exception in Fedmon.\n" +
                "ID: " + id + "\n\nStacktrace:\n" + IOUtils.exceptionToStacktraceString(e) + "\n";
        sendToAdmin(mailSubjectPrefix + " Unexpected error " + id, message);
    }


    /**
     * Returns as soon as the job is queued; the send, and any error it raises, happens later on
     * the executor thread.
     */
    public void sendToAdmin(String subject, String body) {
        if ((neverSendMail) || (!hasValidConfig())) {
            LOG.debug("Email not configured: will not try to send");
            return;
        }

        // The sleep runs inside the job, after the send, so it keeps the single worker busy and
        // the next queued mail waits at least the minimum delay.
        executor.execute(() -> {
            performSendToAdmin(subject, body);
            try {
                Thread.sleep(getMinDelayBetweenEmailsMs());
            } catch (InterruptedException e) {
                // The interrupt is logged and swallowed, and the job ends normally.
                LOG.warn("In between mail sleep was interrupted. Will ignore it.", e);
            }
        });
        LOG.info("mail queued for sending to admin");
    }

    /**
     * Recipients are parsed now, on the caller's thread. Entries without "@" are skipped with an
     * error log. An address that InternetAddress rejects throws AddressException, and then nothing
     * is queued, not even the addresses already parsed.
     */
    public void sendTo(List<String> rawTos, String subject, String body) throws AddressException {
        if ((neverSendMail) || (!hasValidConfig())) {
            LOG.debug("Email not configured: will not try to send");
            return;
        }
        List<InternetAddress> tos = new ArrayList<>();
        for (String to : rawTos) {
            if (!to.contains("@")) {
                LOG.error("NOT AN EMAIL ADDRESS: " + to + "   (SKIPPING)");
                continue;
            }
            tos.add(new InternetAddress(to));
        }
        // For example ["ops", "nobody"] leaves tos empty, so no job is queued.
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

    /** Sends from the given address (the configured one if null), with reply-to and cc addresses. */
    public void sendTo(@Nullable InternetAddress from, @Nonnull List<InternetAddress> replyTos, @Nonnull List<InternetAddress> tos,
                       @Nonnull List<InternetAddress> ccs, @Nonnull String subject, @Nonnull String body) {
        // Like the other senders, this needs admin addresses in the config, even though it never
        // mails them.
        if ((neverSendMail) || (!hasValidConfig())) {
            LOG.debug("Email not configured: will not try to send");
            return;
        }
        executor.execute(() -> {
            // A null from falls back to the configured sender address.
            performSendEmail(from == null ? config.getFrom() : from, replyTos, tos, ccs, subject, body);
            try {
                Thread.sleep(getMinDelayBetweenEmailsMs());
            } catch (InterruptedException e) {
                LOG.warn("In between mail sleep was interrupted. Will ignore it.", e);
            }
        });
        LOG.info("mail queued for sending to " + tos);
    }

    /**
     * Re-checks the config when the job runs, then sends to all configured admin addresses as To
     * recipients.
     */
    private void performSendToAdmin(@Nonnull String subject, @Nonnull String body) {
        if ((neverSendMail) || (!hasValidConfig())) {
            return;
        }
        performSendEmail(config.getAdminAddresses(), subject, body);
    }

    /**
     * Uses the configured sender, with no Reply-To or Cc.
     */
    private void performSendEmail(@Nonnull List<InternetAddress> tos, @Nonnull String subject, @Nonnull String body) {
        performSendEmail(config.getFrom(), Collections.emptyList(), tos, Collections.emptyList(), subject, body);
    }

    private void performSendEmail(@Nonnull InternetAddress from, @Nonnull List<InternetAddress> replyTos, @Nonnull List<InternetAddress> tos,
                                  @Nonnull List<InternetAddress> ccs, @Nonnull String subject, @Nonnull String body) {
        if ((neverSendMail) || (!hasValidConfig())) {
            return;
        }

        // Get system properties
        Properties sysProperties = System.getProperties();

        // Setup mail server
        // The server may be given as "host:port".
        String smtpHost = config.getSmtpServer();
        // Splits on the last colon, so "mail.example.org:2525" sets port 2525 and host
        // "mail.example.org". With no colon, or a colon at index 0, the whole string is the host
        // and mail.smtp.port keeps whatever value it had. These values go into the JVM-wide system
        // properties object, so they stay set for later mails.
        final int colon = smtpHost.lastIndexOf(':');
        if (colon > 0) {
            sysProperties.setProperty("mail.smtp.port", smtpHost.substring(colon + 1));
            smtpHost = smtpHost.substring(0, colon);
        }
        sysProperties.setProperty("mail.smtp.host", smtpHost);

        Session session;
        // Without a password the session gets no Authenticator. With one, the Authenticator
        // supplies the configured username, which may be null, and the password when the server
        // asks for a login.
        if (config.getSmtpPassword() == null) {
            // create a session without authentication
            session = Session.getDefaultInstance(sysProperties);
        } else {
            // create a session with authentication
            session = Session.getInstance(sysProperties,
                    new Authenticator() {
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(config.getSmtpUsername(), config.getSmtpPassword());
                        }
                    });
        }


        try{
            // Create a default MimeMessage object.
            MimeMessage message = new MimeMessage(session);

            // Set From: header field of the header.
            message.setFrom(from);
            // Reply-To is only set when addresses are given; otherwise the header is left out.
            if (!replyTos.isEmpty()) {
                message.setReplyTo(replyTos.toArray(new InternetAddress[0]));
            }

            // Set To: header field of the header.
            for (InternetAddress to: tos) {
                // Each To and Cc address is added one by one to the recipient list.
                message.addRecipient(Message.RecipientType.TO, to);
            }
            for (InternetAddress cc: ccs) {
                message.addRecipient(Message.RecipientType.CC, cc);
            }

            // Set Subject: header field
            message.setSubject(subject);

            // Now set the actual message
            message.setText(body);

            // Send message
            Transport.send(message);
            LOG.info("mail successfully sent to " + tos);
        } catch (MessagingException e) {
            // Failures are only logged, so the worker thread goes on to the next queued mail and
            // the caller never learns of the error.
            LOG.error("Error sending mail to " + tos + " using SMTP server " + config.getSmtpServer(), e);
        }
    }

    /**
     * True only for an enabled sender whose config has a from address, an SMTP server and at least
     * one admin address. Every send method and send helper checks this.
     */
    public boolean hasValidConfig() {
        return !(
                neverSendMail ||
                        (config == null) ||
                        (config.getAdminAddresses() == null) ||
                        config.getAdminAddresses().isEmpty() ||
                        (config.getFrom() == null) ||
                        (config.getSmtpServer() == null)
        );
    }


    /**
     * Holds the mail settings read from JSON. The addresses are kept as given, so they can be
     * written back under the same property names. They are also kept parsed into InternetAddress
     * objects, which JSON ignores and the sender uses.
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
        /**
         * A null password selects a session without authentication.
         */
        private final String smtpPassword;
        /**
         * Null means the default 10 second gap between mails.
         */
        private final Long minDelayBetweenMailsMs;

        /**
         * Parses the sender and every admin address up front, so a malformed one throws
         * AddressException and no config is built.
         */
        public EmailSenderConfig(
                @JsonProperty("fromAddress") @Nonnull String fromAddress,
                @JsonProperty("adminAddresses") @Nonnull List<String> adminAddresses,
                @JsonProperty("smtpServer") @Nonnull String smtpServer,
                @JsonProperty("smtpUsername") @Nullable String smtpUsername,
                @JsonProperty("smtpPassword") @Nullable String smtpPassword,
                @JsonProperty("minDelayBetweenMailsMs") @Nullable Long minDelayBetweenMailsMs) throws AddressException {
            this.rawFrom = fromAddress;
            this.rawAdminAddresses = adminAddresses;
            this.from = new InternetAddress(fromAddress);
            this.adminAddresses = new ArrayList<>();
            for (String adminAddress : adminAddresses) {
                this.adminAddresses.add(new InternetAddress(adminAddress));
            }
            this.smtpServer = smtpServer;
            this.smtpUsername = smtpUsername;
            this.smtpPassword = smtpPassword;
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
}
