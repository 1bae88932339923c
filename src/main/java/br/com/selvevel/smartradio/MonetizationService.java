package br.com.selvevel.smartradio;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The station's own ads: a preroll or a banner, and the record of a click on one.
 */
public interface MonetizationService {

    @Headers("Content-Type: application/vnd.api+json")
    @GET("/api/v1/monetization")
    Call<JsonObject> getMonetization(@Query("type") String type, @Query("listener_token") String listenerToken);

    @GET("/api/v1/monetization/{id}/click")
    Call<ResponseBody> getMonetizationUrl(@Path("id") String id, @Query("listener_token") String listenerToken);
}
