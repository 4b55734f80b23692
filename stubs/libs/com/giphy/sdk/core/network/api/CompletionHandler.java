// Stand-in for com.giphy.sdk.core.network.api.CompletionHandler (GIPHY SDK 1.1.x, not served by any registry): the answer
// of a GPHApiClient call, a result or an error.
package com.giphy.sdk.core.network.api;

public interface CompletionHandler<T> {
    void onComplete(T result, Throwable e);
}
