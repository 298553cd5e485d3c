// Stand-in for the AWS SDK's AmazonDynamoDBClient (the DynamoDB cloud table): takes the credentials; the stand-in mapper reads the table file.
package com.amazonaws.services.dynamodbv2;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonDynamoDBClient {
    public AmazonDynamoDBClient(AWSCredentialsProvider credentialsProvider) {
    }
}
