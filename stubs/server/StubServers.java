/*
 * Starts the two stand-in servers of this package on this machine (see RecoveryServer and
 * SuggestionServer) and prints the system properties that point the app at them:
 *   java -cp target/classes server.StubServers [host] [recoveryPort] [suggestionPort] [outboxFile] [dataFile]
 * Defaults: 127.0.0.1 8081 8082 stubs/server/outbox.txt stubs/server/suggestions.tsv
 */
package server;

import java.io.File;

public class StubServers {

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int recoveryPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
        int suggestionPort = args.length > 2 ? Integer.parseInt(args[2]) : 8082;
        File outbox = new File(args.length > 3 ? args[3] : "stubs/server/outbox.txt");
        File data = new File(args.length > 4 ? args[4] : "stubs/server/suggestions.tsv");

        RecoveryServer recovery = new RecoveryServer(host, recoveryPort, outbox);
        SuggestionServer suggestions = new SuggestionServer(host, suggestionPort, data);
        recovery.start();
        suggestions.start();
        System.out.println("-Dvault.recovery.url=" + recovery.getUrl());
        System.out.println("-Dvault.suggestions.url=" + suggestions.getUrl());
        System.out.println("outbox: " + outbox.getAbsolutePath());
    }
}
