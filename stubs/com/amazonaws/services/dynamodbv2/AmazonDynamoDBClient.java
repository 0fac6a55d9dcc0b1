// Stand-in for the AWS SDK's DynamoDB client (AWS DynamoDB can't be had here). It holds the region whose tables the
// stand-in DynamoDBMapper reads and writes.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

public class AmazonDynamoDBClient {
    private final CognitoCachingCredentialsProvider credentialsProvider;
    private String regionName = "us-east-1";

    public AmazonDynamoDBClient(CognitoCachingCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    public void setRegion(Region region) {
        regionName = region.getName();
    }

    public String getRegionName() {
        return regionName;
    }
}
