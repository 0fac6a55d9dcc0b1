// Stand-in for the AWS SDK's com.amazonaws.regions.Region (the AWS services can't be had here).
package com.amazonaws.regions;

public final class Region {
    private final Regions region;

    private Region(Regions region) {
        this.region = region;
    }

    public static Region getRegion(Regions region) {
        return new Region(region);
    }

    public String getName() {
        return region.getName();
    }
}
