/*
 * Declares the Retrofit endpoints for listing running promotions that accept entries from the app
 * and for posting entries, each in a v2 and a v3 form, all sending the JSON:API content type and
 * an Android client header.
 */
package br.com.selvevel.smartradio.promotions;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface PromotionService {

    @Headers({
            "Content-Type: application/vnd.api+json",
            "X-User-Client: Android",
    })
    @GET("/api/v2/promotions?filter[running]&filter[allow-entries-from]=\"App\"")
    Call<JsonObject> getPromotions();

    @Headers({
            "Content-Type: application/vnd.api+json",
            "X-User-Client: Android",
    })
    @POST("/api/v2/promotion-entries")
    Call<JsonObject> postPromotionEntry(@Body JsonObject body);

    /**
     * PromotionDetailActivity posts v3 entries through a profile service built with the user
     * token, while EntryDialog posts v2 entries through a service built without one.
     */
    @Headers({
            "Content-Type: application/vnd.api+json",
            "X-User-Client: Android",
    })
    @GET("/api/v3/promotions?filter[running]&filter[allow-entries-from]=\"App\"")
    Call<JsonObject> getPromotionsBeta();

    @Headers({
            "Content-Type: application/vnd.api+json",
            "X-User-Client: Android",
    })
    @POST("/api/v3/promotion-entries")
    Call<JsonObject> postPromotionBetaEntry(@Body JsonObject body);
}
