/*
 * Retrofit endpoint that fetches pages of 10 posts for one content id at a given offset and
 * returns the raw JSON:API body.
 */
package br.com.selvevel.smartradio.posts;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Query;

public interface PostService {

    @GET("/api/v1/posts?page[limit]=10")
    @Headers({"Content-Type: application/vnd.api+json"})
    Call<JsonObject> getPosts(@Query ("filter[content]") String id, @Query("page[offset]") String offset);
}
