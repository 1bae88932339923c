package br.com.selvevel.smartradio.listener;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;

/**
 * Interface com as ações possíveis para ouvinte (/listeners).
 */
public interface ListenerService {

    /**
     * Acessa as informações do ouvinte logado.
     * @return call com a resposta do servidor.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @GET("api/v2/listeners")
    Call<JsonObject> getInfo();

    /**
     * Atualiza os dados do ouvinte logado.
     * @param bodyRequest body da requisição.
     * @return call com a resposta do servidor.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @PATCH("api/v2/listeners")
    Call<JsonObject> edit(@Body JsonObject bodyRequest);

    /**
     * Efetua o login.
     * @param jsonBody body da requisição.
     * @return call com a resposta do servidor.
     */
    @Headers("Content-Type: application/vnd.api+json")
    @POST("/api/v2/listeners/login")
    Call<JsonObject> login(@Body JsonObject jsonBody);

}
