// Stands in for the game's mail server (mail.example, SMTPS on 465, with login), where the app's
// mails go through MaildroidX. The served GreenMail (com.icegreen:greenmail) is the server, on this
// machine's 465 with GameServer's TLS context (mail.example is among its certificate's names and in
// the hosts file): GreenMail's own TLS socket factory adds cipher suites that Robolectric's TLS
// provider refuses. It accepts any login (so the app's), keeps what it receives and prints one line per
// mail. Started by GameServer.start; the instance is kept in the system properties
// ("gameserver.mail"), as Robolectric may load this class once per sandbox class loader.
package gameserver;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.server.AbstractServer;
import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.SSLContext;

final class MailServer {

    private MailServer() {
    }

    static void start(SSLContext ssl) {
        GreenMail correo = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)) {
            @Override
            protected Map<String, AbstractServer> createServices(ServerSetup[] config, Managers managers) {
                return Collections.singletonMap(ServerSetup.PROTOCOL_SMTPS, new SmtpServer(config[0], managers) {
                    @Override
                    protected ServerSocket openServerSocket() throws IOException {
                        ServerSocket socket = ssl.getServerSocketFactory().createServerSocket();
                        socket.setReuseAddress(true);
                        socket.bind(new InetSocketAddress(bindTo, setup.getPort()));
                        return socket;
                    }
                });
            }
        }.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        UserManager usuarios = correo.getUserManager();
        MessageDeliveryHandler entrega = usuarios.getMessageDeliveryHandler();
        usuarios.setMessageDeliveryHandler((mensaje, para) -> {
            System.out.println("mail.example: mail for " + para + ": " + mensaje.getMessage().getSubject());
            return entrega.handle(mensaje, para);
        });
        correo.start();
        System.getProperties().put("gameserver.mail", correo);
    }
}
