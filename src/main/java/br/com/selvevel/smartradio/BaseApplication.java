package br.com.selvevel.smartradio;

import android.app.Application;

import br.com.selvevel.smartradio.api.APIServiceBuilder;
import br.com.selvevel.smartradio.listener.Listener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds the app-wide state: the stations read from the shipped settings, the selected one, the
 * listener and a pending post deep link.
 */
public class BaseApplication extends Application {

    public static List<Emissora> listaDeEmissoras = new ArrayList<>();
    public static Emissora emissoraSelecionada;
    public static Listener listener = new Listener();
    public static boolean hasPostDeeplink = false;
    public static JSONObject postDeepLinkData;

    @Override
    public void onCreate() {
        super.onCreate();

        // Other screens send the service actions before the service exists.
        MusicService.definirNomesActions(this);
        APIServiceBuilder.baseUrl = getString(R.string.api_base_url);

        String[] ids = getResources().getStringArray(R.array.emissoras_ids);
        String[] slugs = getResources().getStringArray(R.array.emissoras_slugs);
        String[] tokens = getResources().getStringArray(R.array.emissoras_tokens);
        listaDeEmissoras = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            listaDeEmissoras.add(new Emissora(ids[i], slugs[i], tokens[i]));
        }
    }

    public static boolean multiplasEmissoras() {
        return listaDeEmissoras.size() > 1;
    }

    /**
     * A post link names its content (content-id, or blog-id in older links) and the post.
     */
    public static void createDeeplink(JSONObject params) {
        if ((params.has("content-id") || params.has("blog-id")) && params.has("post-id")) {
            postDeepLinkData = params;
            hasPostDeeplink = true;
        }
    }
}
