// Stand-in for the AWS SDK's AWSCredentialsProvider (Cognito sign-in): the type that hands credentials to a service client.
package com.amazonaws.auth;

public interface AWSCredentialsProvider {
}
