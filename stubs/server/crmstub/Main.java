// Stand-in for the CRM server: the command line that starts it alone. It answers the app's
// sign-in, account, base-data, notification, feed, app, contract and call-history actions (see
// CrmServer) on http://localhost:PORT and keeps what is posted under target/crmstub/.
package crmstub;

import java.io.File;

/**
 * Starts the stand-in CRM server: {@code java -cp ... crmstub.Main PORT [STORE_FILE]}.
 */
public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8780;
        File file = new File(args.length > 1 ? args[1] : "target/crmstub/store.json");
        CrmServer server = CrmServer.start(port, file);
        System.out.println("CRM stand-in server on " + server.url() + " (store " + file + ")");
    }
}
