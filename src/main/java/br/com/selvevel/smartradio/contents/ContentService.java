/*
 * Retrofit endpoint that fetches the content list from /api/v1/contents as a Gson JsonObject.
 */
package br.com.selvevel.smartradio.contents;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;

public interface ContentService {
    @Headers("Content-Type: application/vnd.api+json")
    @GET("/api/v1/contents")
    Call<JsonObject> getContents();
}
