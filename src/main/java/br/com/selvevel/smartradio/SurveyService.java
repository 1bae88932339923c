/*
 * Retrofit endpoints for surveys. getSurvey passes the listener token as a query parameter, and
 * postSurveyAnswer sends a JSON:API body. Both declare the JSON:API content type and an Android
 * client header, and both return raw Gson JsonObject.
 */
package br.com.selvevel.smartradio;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface SurveyService {

    @Headers({
            "Content-Type: application/vnd.api+json",
            "X-User-Client: Android"
    })
    @GET("/api/v1/surveys")
    Call<JsonObject> getSurvey(@Query("listener_token") String userToken);

    @Headers({
            "Content-Type: application/vnd.api+json",
            "X-User-Client: Android"
    })
    @POST("/api/v1/survey-answers")
    Call<JsonObject> postSurveyAnswer(@Body JsonObject result);

}
