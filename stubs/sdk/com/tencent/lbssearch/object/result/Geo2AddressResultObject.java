// Stand-in for the Tencent location search SDK (com.tencent.lbssearch.object.result): the answer
// of a reverse geocoding, with the places of interest near the point, as the app reads it.
package com.tencent.lbssearch.object.result;

import java.util.ArrayList;
import java.util.List;

public class Geo2AddressResultObject {

    public ReverseAddressResult result;

    public static class ReverseAddressResult {
        public String address;
        public List<Poi> pois = new ArrayList<Poi>();

        public static class Poi {
            public String id;
            public String title;
            public String address;
        }
    }
}
