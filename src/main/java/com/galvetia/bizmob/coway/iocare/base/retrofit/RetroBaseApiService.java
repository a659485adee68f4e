/*
 * Declares the single form-encoded POST endpoint used with Retrofit, sending the message string as
 * one form field.
 */
package com.galvetia.bizmob.coway.iocare.base.retrofit;

import com.google.gson.JsonObject;
import com.galvetia.bizmob.coway.iocare.base.Init;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 *
 * 요기에 URL,
 * 요기에 Field를 적어주면 된다.
 */


public interface RetroBaseApiService {
    String Base_URL = Init.serverUrl;

    /**
     * The relative path resolves against Base_URL, taken from Init when this interface
     * initializes.
     */
    @FormUrlEncoded
    @POST("CWIG0104.json")
    Call<JsonObject> checkNoticePopup(
            @Field("message") String message);
}
