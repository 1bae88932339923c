package br.com.selvevel.smartradio;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Reads the station's metadata URL (a JSON object) into Metadados. Runs off the main thread.
 */
public class MetadadosDownloader {

    private final String mUrl;

    public MetadadosDownloader(String url) {
        mUrl = url;
    }

    public void download() throws Exception {
        Request request = new Request.Builder().url(mUrl).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("HTTP " + response.code());
            }
            JSONObject json = new JSONObject(response.body().string());
            Metadados.musica = json.optString("musica");
            Metadados.artista = json.optString("artista");
            Metadados.locutor = json.optString("locutor");
            Metadados.programa = json.optString("programa");
            Metadados.proximoPrograma = json.optString("proximoPrograma");
            Metadados.urlFoto = json.optString("urlFoto");
            Metadados.urlAlbum = json.optString("urlAlbum");
        }
    }
}
