// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A place search's answer: the page's
// places and the count of pages the places found fill.
package com.amap.api.services.poisearch;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * One page of the places a {@link PoiSearch} found.
 */
public class PoiResult {

    private final List<PoiItem> pois;
    private final int pageCount;

    PoiResult(List<PoiItem> pois, int pageCount) {
        this.pois = pois;
        this.pageCount = pageCount;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public int getPageCount() {
        return pageCount;
    }
}
