/*
 * Shows the news list. onCreateView wires the item click and starts a DownloadAsyncTask when the
 * network is up, and onResume starts another while no feed is stored. The task calls back
 * onNoticiasDownloaded, which stores the feed and then either shows a "no news" message or fills
 * noticias and builds the adapter through mostrarNoticias. Clicking a row sends that item's fields
 * to DetailActivity as extras.
 */
package br.com.selvevel.smartradio.news;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import br.com.selvevel.smartradio.MainActivity;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;

import java.util.List;

import nl.matshofman.saxrssreader.RssFeed;
import nl.matshofman.saxrssreader.RssItem;

public class ListViewFragment extends Fragment implements DownloadAsyncTask.NoticiasListener {

    ListViewAdapter adapter;
    ListView mList;
    TextView mTextView;
    List<RssItem> noticias;
    RssFeed feed;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_listview_fragment, container, false);

        mList = view.findViewById(R.id.list);
        mTextView = view.findViewById(R.id.text);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MainActivity.instance, DetailActivity.class);
                // These extra keys must match the ones DetailActivity.configurarPropriedades
                // reads.
                intent.putExtra("titulo", noticias.get(position).getTitle());
                intent.putExtra("conteudo", noticias.get(position).getContent());
                intent.putExtra("descricao", noticias.get(position).getDescription());
                intent.putExtra("link", noticias.get(position).getLink());
                startActivity(intent);
            }
        });
        if (Utilities.isNetworkAvailable(MainActivity.instance)) {
            DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(this);
            downloadAsyncTask.execute();

        } else {
            mTextView.setText("Verifique sua conexão com a Internet");
        }


        return view;
    }


    @Override
    public void onResume() {
        // A failed download stores null in feed, so the next resume with network available tries
        // again.
        if (Utilities.isNetworkAvailable(MainActivity.instance) && feed == null) {
            mTextView.setText("Carregando notícias...");
            DownloadAsyncTask downloadAsyncTask = new DownloadAsyncTask(this);
            downloadAsyncTask.execute();
        }

        super.onResume();
    }

    private void mostrarNoticias() {
        mTextView.setVisibility(View.GONE);
        // The adapter takes an array, so the item list is copied into an array of matching size.
        adapter = new ListViewAdapter(MainActivity.instance, noticias.toArray(new RssItem[noticias.size()]));
        mList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onNoticiasDownloaded(RssFeed feed) {
        this.feed = feed;
        // A null feed means the download or the parse failed.
        if (feed == null)
            mTextView.setText("Nenhuma notícia");
        else {
            noticias = feed.getRssItems();
            mostrarNoticias();
        }
    }
}
