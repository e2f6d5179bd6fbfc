// Stand-in for com.amazonaws.regions.Regions of the AWS SDK for Android (S3 upload in Alexa.kt):
// the region names the code passes.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
