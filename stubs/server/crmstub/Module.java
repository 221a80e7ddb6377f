// Stand-in for the CRM server: a group of actions (one area of the app) that the server routes.
package crmstub;

/**
 * An area of the server: it registers the paths it answers with {@link CrmServer#on}.
 */
public interface Module {

    void install(CrmServer server);
}
