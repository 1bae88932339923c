package br.com.selvevel.smartradio;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

/**
 * Station info; with multiple "true" every station of the app is answered, else only the
 * authorising one.
 */
public interface InfoService {

    @Headers("Content-Type: application/vnd.api+json")
    @GET("/api/v1/info")
    Call<JsonObject> getInfo(@Query("multiple") String multiple);
}
