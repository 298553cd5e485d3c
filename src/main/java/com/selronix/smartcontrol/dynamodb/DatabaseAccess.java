/*
 * Reads the signed-in user's hostname from DynamoDB once the AWS mobile client has started. The
 * constructor starts AWSMobileClient, and its startup callback builds a DynamoDBMapper from the
 * client's credentials and configuration before calling readHostName with AppConstants.USER_ID.
 * readHostName loads a ConfidDO on a new thread, stores its hostname in preferences and in
 * AppConstants.HOST_NAME, and notifies the listener. On any exception it clears HOST_NAME and
 * recreates LaunchScreen's activity on the UI thread.
 */
package com.selronix.smartcontrol.dynamodb;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSStartupHandler;
import com.amazonaws.mobile.client.AWSStartupResult;
import com.amazonaws.mobileconnectors.dynamodbv2.document.Table;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.cognitoidentity.model.NotAuthorizedException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.model.ConfidDO;
import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;
import com.selronix.smartcontrol.utils.AppConstants;
import com.selronix.smartcontrol.view.LaunchScreen;

public class DatabaseAccess {
    private final String DYNAMODB_TABLE = "hag_config";
    private Table dbTable;
    private static final String TAG = DatabaseAccess.class.getSimpleName();
    private AmazonDynamoDBClient dbClient;
    private Context context;
    private CognitoCachingCredentialsProvider credentialsProvider;
    private static volatile DatabaseAccess instance = null;
    /**
     * Set only inside the startup callback, and readHostName uses it, so the lookup has to run
     * after that assignment.
     */
    DynamoDBMapper dynamoDBMapper;

    public DatabaseAccess(Context context, AmazonLoginListener amazonLoginListener) {
        this.context = context;

        try {
            // onComplete runs once startup finishes, and the credentials provider is read only
            // there, after the client is ready.
            AWSMobileClient.getInstance().initialize(context, new AWSStartupHandler() {
                @Override
                public void onComplete(AWSStartupResult awsStartupResult) {
                    // Mobile client is ready to go
                    AmazonDynamoDBClient dynamoDBClient = new AmazonDynamoDBClient(AWSMobileClient.getInstance().getCredentialsProvider());
                    AndroidAppUtils.showLog(TAG, AWSMobileClient.getInstance().getConfiguration().toString() + "json");
                    dynamoDBMapper = DynamoDBMapper.builder()
                            .dynamoDBClient(dynamoDBClient)
                            .awsConfiguration(AWSMobileClient.getInstance().getConfiguration())
                            .build();
                    AndroidAppUtils.showLog(TAG, AppConstants.USER_ID + ": userid");
                    // Called at the end of the callback so that dynamoDBMapper is already built
                    // when the lookup thread uses it.
                    readHostName(AppConstants.USER_ID, amazonLoginListener);
                }
            }).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readHostName(final String userID, final AmazonLoginListener amazonLoginListener) {
        AndroidAppUtils.showLog(TAG, "userId: " + userID);
        // The DynamoDB load is a blocking network call, so it runs on its own thread, because
        // Android rejects network work on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Loads the item whose hash key is userID. DynamoDBMapper returns null when no
                    // item matches, and the get_hostname call then throws, which lands in the
                    // generic catch below.
                    ConfidDO confidDO = dynamoDBMapper.load(ConfidDO.class, userID);
                    AndroidAppUtils.showLog(TAG, confidDO.get_hostname());
                    PreferenceManager.getInstance(context).setPublicHostname(confidDO.get_hostname());
                    AppConstants.HOST_NAME = confidDO.get_hostname();
                    // The listener may be null. This class only ever calls onSuccess; a failure
                    // restarts the launch activity instead.
                    if (amazonLoginListener != null){
                        amazonLoginListener.onSuccess();
                    }
                } catch (NotAuthorizedException e) {
                    e.printStackTrace();
                    AppConstants.HOST_NAME = "";
                    // recreate must run on the UI thread, so it is posted through runOnUiThread,
                    // and LaunchScreen.mActivity must already be set.
                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            LaunchScreen.mActivity.recreate();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    AppConstants.HOST_NAME = "";
                    LaunchScreen.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            LaunchScreen.mActivity.recreate();
                        }
                    });
                }
            }
        }).start();
    }
}
