/*
 * Declares the Retrofit call that fetches an address as JSON, inserting the postal code into the
 * ws/{postalCode}/json path.
 */
package br.com.selvevel.smartradio.listener;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * Interface com as ações possíveis para verificação de CEP (viacep.com.br).
 */
public interface PostalCodeService {

    @Headers("Content-Type: application/vnd.api+json")
    @GET("ws/{postalCode}/json")
    Call<JsonObject> getAddress(@Path("postalCode") String postalCode);

}
