package br.com.selvevel.smartradio.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import br.com.selvevel.smartradio.BaseApplication;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the station API services. Station calls are authorised with a station token (HTTP
 * Basic), listener calls with the listener's token. Callbacks run on the main thread.
 */
public class APIServiceBuilder {

    /** Set from the shipped settings when the application starts. */
    public static String baseUrl;

    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    /** Authorised with the selected station's token. */
    public static <S> S createService(Class<S> serviceClass) {
        return createService(serviceClass, BaseApplication.emissoraSelecionada.accessToken + ":");
    }

    /** auth is the Basic credential, "user:password". */
    public static <S> S createService(Class<S> serviceClass, String auth) {
        String basic = Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        return build(serviceClass, "Basic " + basic);
    }

    public static <S> S createProfileService(Class<S> serviceClass, String userToken) {
        return build(serviceClass, "Bearer " + userToken);
    }

    private static <S> S build(Class<S> serviceClass, final String authorization) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws IOException {
                        Request request = chain.request().newBuilder()
                                .header("Authorization", authorization)
                                .build();
                        return chain.proceed(request);
                    }
                })
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(MAIN_THREAD)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(serviceClass);
    }
}
