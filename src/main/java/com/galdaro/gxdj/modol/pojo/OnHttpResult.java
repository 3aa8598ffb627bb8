/*
 * Callback pair that reports either a request's result object or a failure message.
 */
package com.galdaro.gxdj.modol.pojo;

public interface OnHttpResult {
    void onSuccessful(Object msg);
    void onFailure(String msg);
}
