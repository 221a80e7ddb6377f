/*
 * Builds every server address the app calls from string resources, the stored tenant and an
 * optional server override. localize is the shared last step: environment addresses, tenant
 * addresses and absolute actions all pass through it, so one setting redirects them all. Tenant
 * addresses are read once into static fields and kept until clearPreferces empties them, so after
 * the tenant changes the old addresses stay in use until that call. Every lookup goes through
 * MainApplication.getInstance() and yields null or a fallback while no instance exists.
 */
package com.elvania.crm.data.constant;

import android.content.Context;

import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.saas.crm.R;

/**
 * Server addresses of the app. Every address comes from a string resource; the server setting
 * (the system property {@link #SERVER_PROPERTY} or the preference of the same name) replaces the
 * scheme, host and port of each of them, so they all point at the server it names.
 */
public final class Config {

    /**
     * Name of the setting that points the app at its server, e.g. "http://localhost:8080".
     */
    public static final String SERVER_PROPERTY = "crm.server.url";

    /**
     * Raw tenant access address, kept unlocalized so a later change of the server setting still
     * applies when it is returned; null until a tenant with a non-empty address is found.
     */
    private static String accessUrl;
    /**
     * Raw tenant IM sync address, cached and localized on return just like accessUrl.
     */
    private static String imSynUrl;

    private Config() {
    }

    /**
     * The server environments the login screens let a tester choose from.
     */
    public enum Web {
        dev(R.string.web_url_dev),
        test(R.string.web_url_test),
        simulate(R.string.web_url_simulate),
        uat(R.string.web_url_uat),
        release(R.string.web_url_release);

        /**
         * The environment in use; the login screens may change it.
         */
        public static Web DEFAULT = release;

        /**
         * String resource id of the address; it is only resolved in getValue, so resolving needs a
         * running application.
         */
        private final int resId;

        Web(int resId) {
            this.resId = resId;
        }

        /**
         * Returns null when no application instance exists, because getString then yields null and
         * localize passes null through unchanged.
         */
        public String getValue() {
            return localize(getString(resId));
        }

        /**
         * The address of the environment in use.
         */
        public static String getUrl() {
            return DEFAULT.getValue();
        }
    }

    /**
     * The access address of the tenant the user has signed in to, or the web address before that.
     */
    public static String getAccessUrl() {
        // Only a successful lookup is cached; while no tenant, or one with an empty address, is
        // stored, every call reads the preferences again.
        if (accessUrl == null) {
            Tenant tenant = getTenant();
            if (tenant != null && tenant.getAccessUrl() != null && tenant.getAccessUrl().length() > 0) {
                accessUrl = tenant.getAccessUrl();
            }
        }
        // Before sign-in this falls back to the chosen environment's address, which Web.getUrl
        // localizes itself.
        return accessUrl != null ? localize(accessUrl) : Web.getUrl();
    }

    /**
     * The IM sync address of the tenant, or the web address before sign-in.
     */
    public static String getImSynUrl() {
        if (imSynUrl == null) {
            Tenant tenant = getTenant();
            if (tenant != null && tenant.getImSynUrl() != null && tenant.getImSynUrl().length() > 0) {
                imSynUrl = tenant.getImSynUrl();
            }
        }
        // The fallback is its own IM sync resource, not the environment address that getAccessUrl
        // falls back to.
        return localize(imSynUrl != null ? imSynUrl : getString(R.string.web_url_im_syn));
    }

    /**
     * The address of the trial (experience) accounts service.
     */
    public static String getExperirenceUrl() {
        return localize(getString(R.string.web_url_experience));
    }

    /**
     * The full address of an action: an action string that is a path is put after the access
     * address; one that is already an address is only pointed at the configured server.
     */
    public static String getAction(int actionId) {
        // With no application instance this is null, and the method returns null.
        String action = getString(actionId);
        if (action == null) {
            return null;
        }
        // Absolute addresses skip the access address and only have their scheme, host and port
        // replaced.
        if (action.startsWith("http://") || action.startsWith("https://")) {
            return localize(action);
        }
        String base = getAccessUrl();
        if (base.endsWith("/") && action.startsWith("/")) {
            return base + action.substring(1);
        }
        if (!base.endsWith("/") && !action.startsWith("/")) {
            return base + "/" + action;
        }
        return base + action;
    }

    /**
     * Forgets the addresses kept from the signed-in tenant.
     */
    public static void clearPreferces() {
        // The next getAccessUrl or getImSynUrl call reads the stored tenant again.
        accessUrl = null;
        imSynUrl = null;
    }

    /**
     * The server setting, or null when none is set.
     */
    public static String getServerSetting() {
        // The system property takes precedence over the stored preference; an empty value counts
        // as unset in both places.
        String server = System.getProperty(SERVER_PROPERTY);
        if ((server == null || server.length() == 0) && MainApplication.getInstance() != null) {
            // The preferences file and its key both use the SERVER_PROPERTY name.
            server = MainApplication.getInstance().getSharedPreferences(SERVER_PROPERTY, Context.MODE_PRIVATE)
                    .getString(SERVER_PROPERTY, null);
        }
        return server == null || server.length() == 0 ? null : server;
    }

    /**
     * Replaces the scheme, host and port of the address with those of the server setting.
     */
    public static String localize(String url) {
        String server = getServerSetting();
        if (url == null || server == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', schemeEnd + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        // The trailing slash is dropped because the path already starts with one; keeping it would
        // produce "//".
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + path;
    }

    /**
     * Null when the application or its preference service is missing, so callers fall back to
     * resource addresses.
     */
    private static Tenant getTenant() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return null;
        }
        PrefercesService preferces = application.getPreferces();
        return preferces == null ? null : preferces.getTenant();
    }

    /**
     * Null before the application instance exists; callers pass that null on.
     */
    private static String getString(int resId) {
        MainApplication application = MainApplication.getInstance();
        return application == null ? null : application.getString(resId);
    }
}
