/*
 * Holds one loading-page URL in a package-private field rather than a private one.
 */
package com.elvania.crm.data.model;

public class LoadingPageBean {
    String loadingURL;

    public String getLoadingURL() {
        return loadingURL;
    }

    public void setLoadingURL(String loadingURL) {
        this.loadingURL = loadingURL;
    }
}
