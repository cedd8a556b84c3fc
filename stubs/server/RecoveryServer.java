/*
 * Stand-in for the password-recovery mail server (https://www.vault-app.example/verify/forgetpassword.php),
 * which can't be had. A JDK HTTP server on this machine: it checks the posted form (email, passcode,
 * name, appname), writes the mail it would send to an outbox file and answers "Message has been sent",
 * or an error line. The app reaches it when the system property "vault.recovery.url" points at it.
 */
package server;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

public class RecoveryServer extends StubServer {

    public static final String PATH = "/verify/forgetpassword.php";
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");

    private final File outbox;

    /** port 0 takes a free port; the outbox file gets one mail appended per accepted request */
    public RecoveryServer(String host, int port, File outbox) throws IOException {
        super(host, port, PATH);
        this.outbox = outbox;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer = "Error: POST required";
        } else {
            Map<String, String> form = Forms.parse(Forms.readBody(exchange));
            answer = send(form);
        }
        Forms.reply(exchange, 200, "text/plain; charset=utf-8", answer + "\n");
    }

    private synchronized String send(Map<String, String> form) throws IOException {
        String email = form.get("email");
        String passcode = form.get("passcode");
        String name = form.get("name");
        String appname = form.get("appname");
        if (email == null || !EMAIL.matcher(email).matches()) {
            return "Error: invalid email";
        }
        if (passcode == null || passcode.isEmpty()) {
            return "Error: passcode missing";
        }
        if (name == null || name.isEmpty() || appname == null || appname.isEmpty()) {
            return "Error: name or appname missing";
        }
        File dir = outbox.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (Writer w = new OutputStreamWriter(new FileOutputStream(outbox, true), StandardCharsets.UTF_8)) {
            w.write("To: " + email + "\n");
            w.write("Subject: " + appname + " password recovery\n");
            w.write("Date: " + new Date() + "\n\n");
            w.write(name + ",\n\nYour " + appname + " password is: " + passcode + "\n\n.\n");
        }
        return "Message has been sent";
    }
}
