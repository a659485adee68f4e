package com.galvetia.bizmob.coway.iocare.base.retrofit;

/**
 *
 * RetroClient 호출 시 callback으로 전달이된다.
 */

public interface ResponsCallback {
    /**
     * onSuccess receives the raw response body; onFail receives an error text.
     */
    void onSuccess(Object value);
    void onFail(String errorValue);
}
