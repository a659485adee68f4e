package com.galvetia.bizmob.coway.iocare.base.retrofit;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetroClient {

    private static Retrofit retrofit;
    private static Context mContext = null;
    public static String baseUrl = RetroBaseApiService.Base_URL; //baseUrl 일단 공통으로 생성
    private RetroBaseApiService apiService;

    // 싱글톤 method
    public static RetroClient getInstance(Context con) {
        // A null context keeps whichever context was stored earlier.
        if (con != null)
            mContext = con;
        return SingletonHolder.INSTANCE;
    }

    /**
     * Singleton Holder
     * : JVM에 의해 Thread Safe함을 보장
     */
    private static class SingletonHolder {
        /**
         * Built on the first getInstance call with the context stored at that moment; contexts
         * passed later never reach this instance.
         */
        private static RetroClient INSTANCE = new RetroClient(mContext);
    }

    private RetroClient(Context context) {
        // The base URL is read from baseUrl here, so changing it afterwards has no effect on this
        // instance.
        retrofit = new Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .build();
    }

    /**
     * 각각 사용할 api를 정의
     */
    public RetroClient createBaseApi(){
        // Must run before checkNoticePopup, which calls through apiService.
        apiService = create(RetroBaseApiService.class);
        return this;
    }


    /**
     * 실제로 사용할 api를 생성하는 method
     *
     * @param <T>
     * @param service apiService의 classType
     * @return service에 해당하는 api가 생성.
     */
    public <T> T create(final Class<T> service){
        if(service == null){
            throw new RuntimeException("Api service is null!");
        }
        return retrofit.create(service);
    }

    /**
     *
     * @param message json body
     * @param responsCallback response callback
     */
    public void checkNoticePopup(String message, final ResponsCallback responsCallback){
        apiService.checkNoticePopup(message).enqueue(new Callback<com.google.gson.JsonObject>(){
            @Override
            public void onResponse(Call<com.google.gson.JsonObject> call, Response<com.google.gson.JsonObject> response) {
                // Retrofit also reports non-2xx replies here, with a null body; they count as a failure.
                if(response != null && response.isSuccessful()){
                    // 성공
                    responsCallback.onSuccess(response.body());
                }else{
                    // 실패 , 기타
                    responsCallback.onFail("fail");
                }

            }

            // Network and conversion errors arrive here; getMessage may return null.
            @Override
            public void onFailure(Call<com.google.gson.JsonObject> call, Throwable t) {
                // 실패(서버안터짐 등등)
                responsCallback.onFail(t.getMessage());

            }
        });
    }

}
