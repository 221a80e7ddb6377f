/*
 * A JUnit rule that gives each test its own empty CRM server and points the app at it through
 * system properties, undoing both afterwards. The steps in before keep their order: the store is
 * wiped before the server opens it, and the properties are set only after start, since the URL
 * carries the port picked then.
 */
package com.elvania.crm;

import com.elvania.crm.data.constant.Config;

import org.junit.rules.ExternalResource;

import java.io.File;

import crmstub.Console;
import crmstub.CrmServer;

/**
 * Starts the stand-in CRM server (stubs/server) on a free port with a fresh store for a test, and
 * points the app at it through the server and upload settings; stops it after the test.
 */
public class StandIn extends ExternalResource {

    private CrmServer server;
    private Console console;

    @Override
    protected void before() throws Throwable {
        // Deleting the old store makes every test start with no companies; delete on a missing
        // file just returns false.
        File file = new File("target/crmstub/test-store.json");
        file.delete();
        System.setProperty("crmstub.log", "true");
        // the file provider keeps its roots for the JVM's life, but each test has its own external storage
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // Port 0 lets the server take any free port.
        server = CrmServer.start(0, file);
        console = new Console(server);
        System.setProperty(Config.SERVER_PROPERTY, server.url());
        System.setProperty(com.elvania.crm.util.qiniu.QiniuUploadUtils.UPLOAD_PROPERTY, server.url());
    }

    @Override
    protected void after() {
        // Open screens are closed first, while the server is still running.
        ScreenWalker.closeAll();
        // the IM stand-in lives as long as the JVM: a signed-in test must not leave the next one logged in
        com.netease.helper.IMManager.logoutIM();
        System.clearProperty(Config.SERVER_PROPERTY);
        System.clearProperty(com.elvania.crm.util.qiniu.QiniuUploadUtils.UPLOAD_PROPERTY);
        server.stop();
    }

    public CrmServer server() {
        return server;
    }

    /** The server's administration side (what is done on the web, not in the app). */
    public Console console() {
        return console;
    }
}
