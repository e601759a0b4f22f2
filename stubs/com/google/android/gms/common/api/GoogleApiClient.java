// Stand-in for Google Play Services' client: there is no Play Services process to bind to here,
// so connecting only records the state. It keeps the Context that the Drive stand-in stores under.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public void connect(int signInMode) {
        connect();
    }

    public void blockingConnect() {
        connect();
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Api<?> api) {
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            return addApi(api);
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context.getApplicationContext());
        }
    }
}
