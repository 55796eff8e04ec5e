// Stand-in for the mail server: a GreenMail SMTP server on loopback that checks the login of its one account (-Dstandin.mail.user / -Dstandin.mail.password, port -Dstandin.mail.port, 0 = a free one).
package standin;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public final class MailStandIn {

    private static GreenMail server;

    private MailStandIn() {
    }

    static synchronized void register() {
        if (server == null) {
            int port = Integer.getInteger("standin.mail.port", 0);
            server = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            // started from a daemon thread, so that its threads are daemons too and do not keep the example running
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String user = System.getProperty("standin.mail.user", "sender@example.com");
            server.setUser(user, user, System.getProperty("standin.mail.password", "secret"));
        }
    }

    /** host:port of the SMTP server, as a user enters it in the mail setting's server address */
    public static String address() {
        return "127.0.0.1:" + server.getSmtp().getPort();
    }
}
