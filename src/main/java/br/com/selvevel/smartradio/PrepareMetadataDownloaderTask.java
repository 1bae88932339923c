/*
 * Downloads metadata from the given URL on a background thread with MetadadosDownloader, then
 * notifies the listener on the main thread. A failed download is only logged, so
 * onMetadadosDownloaded still fires and the listener cannot tell success from failure.
 */
package br.com.selvevel.smartradio;

import android.os.AsyncTask;
import android.util.Log;

public class PrepareMetadataDownloaderTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = "PrepareMetadataDownloaderTask";

    MetadadosDownloader mDownloader;
    MetadadosListener mListener;

    public PrepareMetadataDownloaderTask(String metadadosUrl, MetadadosListener listener) {
        mDownloader = new MetadadosDownloader(metadadosUrl);
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            mDownloader.download();
        } catch (Exception e) {
            Log.e(TAG, "Erro baixando metadados: " + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        mListener.onMetadadosDownloaded();
    }

    public interface MetadadosListener {
        void onMetadadosDownloaded();
    }
}
