// Stand-in for Google Play Services: the stand-ins do their work when called, so the result is
// already there when await() asks for it.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
