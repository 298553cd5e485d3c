package com.selronix.smartcontrol.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ProfileScope;
import com.amazon.identity.auth.device.api.authorization.Scope;
import com.amazon.identity.auth.device.api.authorization.User;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.selronix.smartcontrol.dynamodb.DatabaseAccess;
import com.selronix.smartcontrol.iclasses.AmazonLoginListener;
import com.selronix.smartcontrol.preferences.PreferenceManager;

/**
 * Static helpers shared by every screen. Toasts and the progress dialog are posted to the main
 * thread, because OkHttp callbacks and the event streams call them from their own threads; posting
 * also keeps show and hide in the order they were called.
 */
public class AndroidAppUtils {

    private static final String TAG = "AndroidAppUtils";
    private static final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * One progress dialog for the whole app: a new one replaces the one showing.
     */
    private static KProgressHUD mProgressHUD;

    public static void showLog(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void showToast(final Context context, final String msg) {
        if (context == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The message is not shown: the dialog is a bare spinner.
     */
    public static void showProgressDialog(final Activity activity, String msg, final boolean cancelable) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                dismissProgress();
                mProgressHUD = KProgressHUD.create(activity)
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setCancellable(cancelable)
                        .setAnimationSpeed(2)
                        .setDimAmount(0.5f)
                        .show();
            }
        });
    }

    public static void hideProgressDialog() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
            }
        });
    }

    /**
     * The dialog may belong to a screen that has closed since; its window is then gone and
     * dismiss throws, which is of no consequence here.
     */
    private static void dismissProgress() {
        if (mProgressHUD != null && mProgressHUD.isShowing()) {
            try {
                mProgressHUD.dismiss();
            } catch (IllegalArgumentException e) {
                showLog(TAG, "progress dialog already detached");
            }
        }
        mProgressHUD = null;
    }

    /**
     * Hides the status bar; call before setContentView.
     */
    public static void activateFullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Reads the signed-in Amazon profile, keeps name, e-mail and user id, then looks up the hub's
     * remote hostname for that user id. DatabaseAccess calls the listener's onSuccess once the
     * hostname is stored. The listener may be null.
     */
    public static void fetchUserProfile(final Activity context, final AmazonLoginListener amazonLoginListener) {
        User.fetch(context, new Listener<User, AuthError>() {
            @Override
            public void onSuccess(User user) {
                PreferenceManager preferenceManager = PreferenceManager.getInstance(context);
                preferenceManager.setUserName(user.getUserName());
                preferenceManager.setUserEmail(user.getUserEmail());
                preferenceManager.setUserID(user.getUserId());
                AppConstants.AMAZON_USERNAME = user.getUserName();
                AppConstants.AMAZON_EMAIL = user.getUserEmail();
                AppConstants.USER_ID = user.getUserId();
                showLog(TAG, "profile fetched for " + user.getUserId());
                new DatabaseAccess(context, amazonLoginListener);
            }

            @Override
            public void onError(AuthError authError) {
                showLog(TAG, "profile fetch failed " + authError);
                if (amazonLoginListener != null) {
                    amazonLoginListener.onFailure();
                }
            }
        });
    }

    /**
     * Gets a fresh sign-in token, makes it the remote auth header and looks the hostname up again.
     * Without a token (signed out) or on an error the listener's onFailure is called.
     */
    public static void refreshToken(final Context context, final AmazonLoginListener amazonLoginListener) {
        AuthorizationManager.getToken(context, new Scope[]{ProfileScope.profile(), ProfileScope.userId()},
                new Listener<AuthorizeResult, AuthError>() {
                    @Override
                    public void onSuccess(AuthorizeResult authorizeResult) {
                        String token = authorizeResult.getAccessToken();
                        if (token != null && !token.isEmpty()) {
                            AppConstants.AUTH_TOKEN = token;
                            AppConstants.KEY_AUTH_KEY = "hag-auth";
                            PreferenceManager.getInstance(context).setAuthToken(token);
                            new DatabaseAccess(context, amazonLoginListener);
                        } else {
                            showLog(TAG, "no token: not signed in");
                            if (amazonLoginListener != null) {
                                amazonLoginListener.onFailure();
                            }
                        }
                    }

                    @Override
                    public void onError(AuthError authError) {
                        showLog(TAG, "token refresh failed " + authError);
                        if (amazonLoginListener != null) {
                            amazonLoginListener.onFailure();
                        }
                    }
                });
    }
}
