// Stand-in for the AWS SDK's AWSStartupHandler (Cognito sign-in): told when the mobile client is ready.
package com.amazonaws.mobile.client;

public interface AWSStartupHandler {
    void onComplete(AWSStartupResult awsStartupResult);
}
