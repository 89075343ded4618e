package com.jalvivio.client.android.api;

import java.util.List;

/** The store regions to fence, and the token for reporting region events. */
public class RegionDefinitions {

    List<GeoRegions> geoRegions;
    String regionEventAccessToken;

    public List<GeoRegions> getGeoRegions() {
        return geoRegions;
    }

    public String getRegionEventAccessToken() {
        return regionEventAccessToken;
    }
}
