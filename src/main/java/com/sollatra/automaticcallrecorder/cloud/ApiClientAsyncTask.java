package com.sollatra.automaticcallrecorder.cloud;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

/**
 * An AsyncTask that connects a Drive client in the background, runs doInBackgroundConnected only
 * when the connection is made, and disconnects afterwards. The result is null when it could not
 * connect.
 */
public abstract class ApiClientAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final GoogleApiClient mClient;

    public ApiClientAsyncTask(Context context) {
        mClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .build();
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        mClient.blockingConnect();
        if (!mClient.isConnected()) {
            return null;
        }
        try {
            return doInBackgroundConnected(params);
        } finally {
            mClient.disconnect();
        }
    }

    protected abstract Result doInBackgroundConnected(Params... params);

    protected GoogleApiClient getGoogleApiClient() {
        return mClient;
    }
}
