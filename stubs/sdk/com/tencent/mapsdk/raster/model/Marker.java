// Stand-in for the Tencent raster map SDK (com.tencent.mapsdk.raster.model): a map marker's
// title and snippet, as the app's info window reads them.
package com.tencent.mapsdk.raster.model;

public class Marker {

    private String mTitle;
    private String mSnippet;

    public Marker(String title, String snippet) {
        mTitle = title;
        mSnippet = snippet;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }
}
