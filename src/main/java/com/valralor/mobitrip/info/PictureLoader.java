/*
 * Fetches a full-size picture into the program mode's local image directory and opens it in an
 * external viewer. load shows a progress dialog, runs the download in an AsyncTask, and dismisses
 * the dialog in onPostExecute. A file that is already stored is opened without a request. Failure
 * hints are posted to the activity's handler, because doInBackground runs off the UI thread.
 */
package com.valralor.mobitrip.info;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.valralor.mobitrip.MobiTripActivity;
import com.valralor.mobitrip.R;
import com.valralor.mobitrip.loading.HttpHelper;
import com.valralor.mobitrip.loading.HttpHelper.ResponseType;
import com.valralor.mobitrip.programs.SimpleProgramMode;
import com.valralor.mobitrip.ui.UiUtils;
import com.valralor.mobitrip.utils.AppUtils;
import com.valralor.mobitrip.utils.DirUtils;

import java.io.File;

import org.apache.http.client.HttpClient;

public class PictureLoader {

    /**
     * One client per loader. Cancelling shuts down its connection manager, and later loads by the
     * same instance use a fresh client.
     */
    private HttpClient httpClient = HttpHelper.getFastHttpClient();
    private Context context;

    public PictureLoader(Context context) {
        this.context = context;
    }

    public void openGalleryApplication(File destFile) {
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + destFile.getAbsolutePath()), "image/*");
        context.startActivity(intent);
    }

    public void load(final String pictureFileName, final SimpleProgramMode simpleProgramMode, String message) {
        // Captured so that the cancel listener shuts down exactly the client this task uses, even
        // if the field is later swapped.
        final HttpClient client = httpClient;
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (client != null) {
                    client.getConnectionManager().shutdown();
                    // Replaces the field only if no earlier cancel already did, so a newer client
                    // used by another load is kept.
                    if (httpClient == client) {
                        httpClient = HttpHelper.getFastHttpClient();
                    }
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.show();

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                // Uses the same path rule as PictureDialog, so a file stored here is found there
                // next time.
                File destFile = new File(AppUtils.getProgramModePath(DirUtils.APPLICATION_POINTS_IMAGES_DIR_LOCALED, simpleProgramMode), pictureFileName);
                if (destFile.exists()) {
                    openGalleryApplication(destFile);
                    return null;
                }
                ResponseType response = HttpHelper.getToFile(client, "http://images.example/pro/images/" + pictureFileName, destFile);
                if (response == ResponseType.OK) {
                    openGalleryApplication(destFile);
                } else {
                    if (response == ResponseType.NOT_FOUND) {
                        // Posted to the activity's handler so the hint is shown from that
                        // handler's thread, not the background thread.
                        MobiTripActivity.getPropertyHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                UiUtils.showHintMessage(context, new int[] { R.string.picture_loaders_download_failed_no_picture });
                            }
                        });
                    } else {
                        MobiTripActivity.getPropertyHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                UiUtils.showHintMessage(context, new int[] { R.string.picture_loaders_download_failed_no_picture });
                            }
                        });
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after every path of doInBackground, including the early
                // return for an existing file.
                progressDialog.dismiss();
            }

        };
        downloadTask.execute();
    }

}
