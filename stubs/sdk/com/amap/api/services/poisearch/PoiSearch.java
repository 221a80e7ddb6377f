// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A place search: the Geocoder's
// addresses for the keyword in the city (getFromLocationName), a page of them (pages numbered from
// 0, as the callers count them), handed to the listener on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlatformGeocoder;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the places a keyword names.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /** A keyword search's question: the keyword, the city, and the page asked for. */
    public static class Query {

        final String keyword;
        final String city;
        int pageSize = 20;
        int pageNum;

        /**
         * The ctgr argument is dropped, so it never narrows the search here, unlike AMap's query,
         * which narrows the places it finds by it.
         */
        public Query(String keyword, String ctgr, String city) {
            this.keyword = keyword;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = Math.max(pageSize, 1);
        }

        public void setPageNum(int pageNum) {
            this.pageNum = Math.max(pageNum, 0);
        }
    }

    private final Context context;
    private final Query query;
    private volatile OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context.getApplicationContext();
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final int size = query.pageSize;
        final int page = query.pageNum;
        PlatformGeocoder.run(new PlatformGeocoder.Search<PoiResult>() {
            @Override
            public PoiResult ask() throws IOException {
                // one more than the pages so far tells whether another page follows
                List<Address> found = PlatformGeocoder.named(context, query.keyword, query.city, (page + 1) * size + 1);
                List<PoiItem> pois = new ArrayList<>();
                for (Address address : found.subList(Math.min(page * size, found.size()), Math.min((page + 1) * size, found.size()))) {
                    pois.add(new PoiItem(address, new LatLonPoint(address.getLatitude(), address.getLongitude())));
                }
                return new PoiResult(pois, (found.size() + size - 1) / size);
            }

            @Override
            public void answer(PoiResult found, int code) {
                if (listener != null) {
                    listener.onPoiSearched(found, code);
                }
            }
        });
    }
}
