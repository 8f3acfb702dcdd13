// Stand-in for MaildroidX (co.nedim.maildroidx): sends the mail through Jakarta Mail (Angus) with the builder's
// SMTP settings (SSL on port 465) off the main thread, then calls onSuccess or onFail on the main thread.
package co.nedim.maildroidx;

import android.os.Handler;
import android.os.Looper;

import java.util.Properties;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Builder.mail sends on a new thread named MaildroidX and posts the outcome to the main looper.
 * The failure text is the exception's message, or its toString when the message is null. Without a
 * callback the mail still goes but nobody is told, and no timeouts are set, because message()
 * reads them from the callback. SSL is on only when port is exactly "465".
 */
public class MaildroidX {
    public interface onCompleteCallback {
        void onSuccess();

        void onFail(String errorMessage);

        /** Milliseconds allowed to connect to and talk with the server. */
        long getTimeout();
    }

    public static class Builder {
        private String smtp, smtpUsername, smtpPassword, port, to, from, subject, body;
        private boolean smtpAuthentication;
        private MaildroidXType type = MaildroidXType.PLAIN;
        private onCompleteCallback callback;

        public Builder smtp(String smtp) { this.smtp = smtp; return this; }

        public Builder smtpUsername(String smtpUsername) { this.smtpUsername = smtpUsername; return this; }

        public Builder smtpPassword(String smtpPassword) { this.smtpPassword = smtpPassword; return this; }

        public Builder port(String port) { this.port = port; return this; }

        public Builder smtpAuthentication(boolean smtpAuthentication) { this.smtpAuthentication = smtpAuthentication; return this; }

        public Builder type(MaildroidXType type) { this.type = type; return this; }

        public Builder to(String to) { this.to = to; return this; }

        public Builder from(String from) { this.from = from; return this; }

        public Builder subject(String subject) { this.subject = subject; return this; }

        public Builder body(String body) { this.body = body; return this; }

        public Builder onCompleteCallback(onCompleteCallback callback) { this.callback = callback; return this; }

        public void mail() {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                String error = null;
                try {
                    Transport.send(message());
                } catch (Exception e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                String failure = error;
                if (callback != null) main.post(() -> {
                    if (failure == null) callback.onSuccess();
                    else callback.onFail(failure);
                });
            }, "MaildroidX").start();
        }

        private Message message() throws Exception {
            Properties props = new Properties();
            props.put("mail.smtp.host", smtp);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.auth", String.valueOf(smtpAuthentication));
            props.put("mail.smtp.ssl.enable", String.valueOf("465".equals(port)));
            if (callback != null) {
                props.put("mail.smtp.connectiontimeout", String.valueOf(callback.getTimeout()));
                props.put("mail.smtp.timeout", String.valueOf(callback.getTimeout()));
            }
            Session session = Session.getInstance(props, !smtpAuthentication ? null : new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(smtpUsername, smtpPassword);
                }
            });
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(subject, "UTF-8");
            message.setContent(body, (type == MaildroidXType.HTML ? "text/html" : "text/plain") + "; charset=UTF-8");
            return message;
        }
    }
}
