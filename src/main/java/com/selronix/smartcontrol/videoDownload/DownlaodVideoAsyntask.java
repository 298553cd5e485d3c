/*
 * Downloads one URL into a local file while a progress dialog is shown. The dialog is shown before
 * the work and hidden afterwards, whatever the outcome. The background step picks a folder, names
 * the file from the URL, opens a connection carrying the auth cookie, and copies the body in 5 KB
 * chunks. It publishes a percentage, which is only logged. It returns true only when the whole
 * copy was flushed and closed.
 */
package com.selronix.smartcontrol.videoDownload;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.selronix.smartcontrol.preferences.PreferenceManager;
import com.selronix.smartcontrol.utils.AndroidAppUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownlaodVideoAsyntask extends AsyncTask<String, String, Boolean> {
    private static final String TAG = DownlaodVideoAsyntask.class.getSimpleName();
    /**
     * Length the server reports; getContentLength gives -1 when it is unknown or too big for an
     * int, which turns off progress updates.
     */
    private int lengthofFile;
    private Activity mActivity;

    public DownlaodVideoAsyntask(Activity activity) {
        mActivity = activity;
    }

    @Override
    protected void onPreExecute() {
        AndroidAppUtils.showProgressDialog(mActivity, "", false);
    }

    @Override
    protected void onProgressUpdate(String... progress) {
        AndroidAppUtils.showLog(TAG, progress[0]);
    }

    @Override
    protected Boolean doInBackground(String... workUrl) {
        boolean status = false;
        // Only the first argument is used; any further URLs are ignored.
        String url = workUrl[0];
        AndroidAppUtils.showLog(TAG, url);
        FileOutputStream fos;
        fos = null;
        URL mUrl = null;
        try {
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        long startTime = System.currentTimeMillis();
        String imageName;

        AndroidAppUtils.showLog(TAG, "image download beginning: " + url);
        String path = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM + "/HomeAGenius/").toString();
        // Android 11+ saves into app-private storage instead of DCIM
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            path = mActivity.getBaseContext().getFilesDir()+"/HomeAGenius/";
        }

        final File rootPath = new File(path);
        if (!rootPath.exists()) {
            rootPath.mkdirs();
        }


        // This is a substring test on the whole URL, so ".../clip.mp4?x=1" becomes Video.mp4 and
        // anything else becomes video.jpeg. Each download overwrites the earlier file of the same
        // name.
        if (workUrl[0].contains("mp4")) {
            imageName = "Video.mp4";
        } else {
            imageName = "video.jpeg";
        }
        final File localFile = new File(rootPath, imageName);
        URLConnection urlConn = null;
        try {
            urlConn = mUrl.openConnection();
            // The read timeout limits each blocking read to 5 s, and the connect timeout waits up
            // to 30 s.
            urlConn.setReadTimeout(5000);
            urlConn.setConnectTimeout(30000);
            // The timeouts above and the auth token, which goes out as the hag-auth cookie, must be
            // set before getContentLength, which connects; URLConnection rejects request
            // properties once connected.
            urlConn.setRequestProperty("Cookie", "hag-auth="
                    + PreferenceManager.getInstance(mActivity).getAuthToken());
            lengthofFile = urlConn.getContentLength();
            AndroidAppUtils.showLog("ANDRO_ASYNC", "Length of file: " + lengthofFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        InputStream is = null;
        try {
            is = urlConn.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            // If the server response can't be read, false is returned and no file is created.
            return status;
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        try {
            fos = new FileOutputStream(localFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[5 * 1024];
        long total = 0;
        int len1 = 0;
        try {
            while ((len1 = bis.read(buffer)) != -1) {
                total += len1;
                // total is a long, so total*100 cannot overflow. For example, 2,560,000 bytes read
                // of 10,240,000 gives "25".
                if (lengthofFile > 0) {
                    publishProgress("" + (int) ((total * 100) / lengthofFile));
                }
                if (fos != null) {
                    fos.write(buffer, 0, len1);
                } else {
                    // A null stream means the output file could not be opened, so the copy stops
                    // with false.
                    bis.close();
                    return status;
                }
            }
            fos.flush();
            bis.close();
            fos.close();
            status = true;
        } catch (IOException e) {
            e.printStackTrace();
            AndroidAppUtils.showLog(TAG, "download completed in "
                    + ((System.currentTimeMillis() - startTime) / 1000) + " sec");
        } finally {
            try {
                // These streams are closed again here, which also covers the exception path;
                // closing an already closed stream has no effect.
                bis.close();
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The result is not used, so success and failure both just dismiss the dialog.
        AndroidAppUtils.hideProgressDialog();
    }

}
