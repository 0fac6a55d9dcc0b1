// Stand-in for the AWS SDK's com.amazonaws.regions.Regions (the AWS services can't be had here): the region the game
// screens name.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1("ap-northeast-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
