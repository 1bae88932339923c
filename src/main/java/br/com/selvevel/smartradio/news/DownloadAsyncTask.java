/*
 * Downloads the selected station's RSS feed off the UI thread. It then hands the parsed result, or
 * null on any failure, to a NoticiasListener on the UI thread.
 */
package br.com.selvevel.smartradio.news;

import android.os.AsyncTask;
import android.util.Log;

import br.com.selvevel.smartradio.BaseApplication;

import java.net.URL;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssReader;

public class DownloadAsyncTask extends AsyncTask<Void, Void, RssFeed> {

    private static final String TAG = "Notícias AsyncTask";
    NoticiasListener mListener;

    public DownloadAsyncTask(NoticiasListener listener) {
        mListener = listener;
    }

    @Override
    protected RssFeed doInBackground(Void... params) {

        RssFeed feed = null;
        try {
            feed = RssReader.read(new URL(BaseApplication.emissoraSelecionada.urlNews));

        } catch (Exception e) {
            Log.e(TAG, "Erro baixando noticias: " + e.getMessage());
        }

        return feed;
    }

    @Override
    protected void onPostExecute(RssFeed feed) {
        // This runs on the UI thread, and the listener must accept a null feed.
        mListener.onNoticiasDownloaded(feed);
    }

    public static interface NoticiasListener {
        public void onNoticiasDownloaded(RssFeed feed);
    }
}
