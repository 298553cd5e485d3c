// Stand-in for the AWS SDK's AWSMobileClient (Cognito sign-in): initialize(...).execute() completes at once.
package com.amazonaws.mobile.client;

import android.content.Context;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.regions.Regions;

public class AWSMobileClient {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();
    private AWSCredentialsProvider mCredentialsProvider;
    private AWSConfiguration mConfiguration;

    public static AWSMobileClient getInstance() {
        return INSTANCE;
    }

    public InitializeBuilder initialize(Context context, AWSStartupHandler handler) {
        return new InitializeBuilder(context, handler);
    }

    public AWSCredentialsProvider getCredentialsProvider() {
        return mCredentialsProvider;
    }

    public AWSConfiguration getConfiguration() {
        return mConfiguration;
    }

    public class InitializeBuilder {
        private final Context mContext;
        private final AWSStartupHandler mHandler;

        InitializeBuilder(Context context, AWSStartupHandler handler) {
            mContext = context;
            mHandler = handler;
        }

        public void execute() {
            if (mConfiguration == null) {
                // The real client reads the app's settings file here; this one sets up empty
                // settings once for the shared instance.
                mConfiguration = new AWSConfiguration();
                mCredentialsProvider = new CognitoCachingCredentialsProvider(mContext, "", Regions.US_EAST_1);
            }
            mHandler.onComplete(new AWSStartupResult());
        }
    }
}
