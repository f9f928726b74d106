package com.allenix.allenix.appixcontentlibrary.content;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface UFCService {

    /*
     * GET LIST OF EVENTS
     */

    @Headers("X-APIKey: YOUR_API_KEY")
    @POST("get_events")
    Call<EventWrapper> getEvents(@Body Company company);

    /*
     * DOWNLOAD AN EVENT IMAGE
     */
    @Streaming
    @GET
    Call<ResponseBody> downloadImageFromUrl(@Url String url);

    /*
     * CHECK FOR NEW MIN_VER
     */

    @Headers("X-APIKey: YOUR_API_KEY")
    @POST("get_min_app_versions")
    Call<MinVersionsResponse> getMinAppVersions(@Body Company company);

    /*
    * DOWNLOAD THE ACTUAL ZIP FILE
    */
    @Streaming
    @GET
    Call<ResponseBody> downloadContent(@Url String fileUrl);
}
