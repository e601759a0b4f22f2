// Stand-in for Google Play Services: anything a call returns carries a Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
