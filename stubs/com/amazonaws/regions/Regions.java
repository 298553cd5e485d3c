// Stand-in for the AWS SDK's Regions (Cognito and DynamoDB): the region names the app passes.
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
