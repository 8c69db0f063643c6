package be.zalbera.ilabt.jfed.fedmon.webapi.service.util;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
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

/**
 * Sends mails (to the admins, or to given addresses) over SMTP, one at a time on a background thread,
 * with a minimum delay between mails. {@link #getNoEmailSender()} never sends anything.
 */
public class EmailSender {
    private static final Logger LOG = LoggerFactory.getLogger(EmailSender.class);
    public static final String mailSubjectPrefix = "[Fedmon] ";
    public static final long DEFAULT_MIN_DELAY_BETWEEN_EMAILS_MS = 10 * 1000;

    @Nullable
    private final EmailSenderConfig config;
    @Nullable
    private final ExecutorService executor;

    public EmailSender(@Nullable EmailSenderConfig config) {
        this.config = config;
        this.executor = config == null ? null : Executors.newSingleThreadExecutor(r -> {
            final Thread t = new Thread(r, "email-sender");
            t.setDaemon(true);
            return t;
        });
    }

    private static final EmailSender noEmailSender = new EmailSender(null);

    /** A sender that never sends mail. */
    @Nonnull
    public static EmailSender getNoEmailSender() {
        return noEmailSender;
    }

    @Nullable
    public EmailSenderConfig getConfig() {
        return config;
    }

    public boolean hasValidConfig() {
        return config != null && config.getSmtpServer() != null && !config.getAdminAddresses().isEmpty();
    }

    public void sendExceptionToAdmin(String id, Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        sendToAdmin(mailSubjectPrefix + " Unexpected error " + id,
                "There was an exception in Fedmon.\nID: " + id + "\n\nStacktrace:\n" + sw + "\n");
    }

    public void sendToAdmin(String subject, String body) {
        if (!hasValidConfig()) {
            LOG.debug("Email not configured: will not send \"" + subject + "\"");
            return;
        }
        queue(config.getFrom(), Collections.emptyList(), config.getAdminAddresses(), Collections.emptyList(), subject, body);
    }

    /** Sends to the given addresses (strings that are no mail address are skipped). */
    public void sendTo(List<String> rawTos, String subject, String body) throws AddressException {
        if (!hasValidConfig())
            return;
        final List<InternetAddress> tos = new ArrayList<>();
        for (String to : rawTos) {
            if (to.contains("@"))
                tos.add(new InternetAddress(to));
            else
                LOG.error("Not an email address: " + to + " (skipped)");
        }
        if (!tos.isEmpty())
            queue(config.getFrom(), Collections.emptyList(), tos, Collections.emptyList(), subject, body);
    }

    public void sendTo(InternetAddress from, List<InternetAddress> replyTos, List<InternetAddress> tos, List<InternetAddress> ccs,
                       String subject, String body) {
        if (!hasValidConfig())
            return;
        queue(from == null ? config.getFrom() : from, replyTos, tos, ccs, subject, body);
    }

    private void queue(InternetAddress from, List<InternetAddress> replyTos, List<InternetAddress> tos, List<InternetAddress> ccs,
                       String subject, String body) {
        final List<InternetAddress> replyToCopy = new ArrayList<>(replyTos), toCopy = new ArrayList<>(tos), ccCopy = new ArrayList<>(ccs);
        executor.execute(() -> {
            send(from, replyToCopy, toCopy, ccCopy, subject, body);
            try {
                Thread.sleep(config.getMinDelayBetweenMailsMs() == null ? DEFAULT_MIN_DELAY_BETWEEN_EMAILS_MS : config.getMinDelayBetweenMailsMs());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        LOG.info("mail queued for sending to " + tos);
    }

    private void send(InternetAddress from, List<InternetAddress> replyTos, List<InternetAddress> tos, List<InternetAddress> ccs,
                      String subject, String body) {
        final Properties props = new Properties();
        String host = config.getSmtpServer();
        final int colon = host.lastIndexOf(':');
        if (colon > 0) {
            props.setProperty("mail.smtp.port", host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        props.setProperty("mail.smtp.host", host);
        final Session session;
        if (config.getSmtpPassword() == null) {
            session = Session.getInstance(props);
        } else {
            props.setProperty("mail.smtp.auth", "true");
            session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(config.getSmtpUsername(), config.getSmtpPassword());
                }
            });
        }
        try {
            final MimeMessage message = new MimeMessage(session);
            message.setFrom(from);
            if (!replyTos.isEmpty())
                message.setReplyTo(replyTos.toArray(new InternetAddress[0]));
            for (InternetAddress to : tos)
                message.addRecipient(Message.RecipientType.TO, to);
            for (InternetAddress cc : ccs)
                message.addRecipient(Message.RecipientType.CC, cc);
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
            LOG.info("mail sent to " + tos);
        } catch (MessagingException e) {
            LOG.error("Error sending mail to " + tos + " using SMTP server " + config.getSmtpServer(), e);
        }
    }

    /** Mail settings ("adminEmail" in the service configuration). smtpServer may be "host" or "host:port". */
    public static class EmailSenderConfig {
        private final InternetAddress from;
        private final List<InternetAddress> adminAddresses;
        private final String rawFrom;
        private final List<String> rawAdminAddresses;
        private final String smtpServer;
        private final String smtpUsername;
        private final String smtpPassword;
        private final Long minDelayBetweenMailsMs;

        @JsonCreator
        public EmailSenderConfig(@JsonProperty("fromAddress") @Nonnull String fromAddress,
                                 @JsonProperty("adminAddresses") @Nullable List<String> adminAddresses,
                                 @JsonProperty("smtpServer") @Nonnull String smtpServer,
                                 @JsonProperty("smtpUsername") @Nullable String smtpUsername,
                                 @JsonProperty("smtpPassword") @Nullable String smtpPassword,
                                 @JsonProperty("minDelayBetweenMailsMs") @Nullable Long minDelayBetweenMailsMs) throws AddressException {
            this.rawFrom = fromAddress;
            this.rawAdminAddresses = adminAddresses == null ? Collections.emptyList() : adminAddresses;
            this.from = new InternetAddress(fromAddress);
            this.adminAddresses = new ArrayList<>();
            for (String a : this.rawAdminAddresses)
                this.adminAddresses.add(new InternetAddress(a));
            this.smtpServer = smtpServer;
            this.smtpUsername = smtpUsername;
            this.smtpPassword = smtpPassword;
            this.minDelayBetweenMailsMs = minDelayBetweenMailsMs;
        }

        @JsonProperty("fromAddress") public String getRawFrom() { return rawFrom; }
        @JsonProperty("adminAddresses") public List<String> getRawAdminAddresses() { return rawAdminAddresses; }
        @JsonIgnore public InternetAddress getFrom() { return from; }
        @JsonIgnore public List<InternetAddress> getAdminAddresses() { return adminAddresses; }
        @JsonProperty public String getSmtpServer() { return smtpServer; }
        @JsonProperty public String getSmtpUsername() { return smtpUsername; }
        @JsonProperty public String getSmtpPassword() { return smtpPassword; }
        @JsonProperty public Long getMinDelayBetweenMailsMs() { return minDelayBetweenMailsMs; }
    }
}
