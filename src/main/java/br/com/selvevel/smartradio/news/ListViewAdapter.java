/*
 * Builds one list row per RSS item. Each row shows the item's title, its publication date when one
 * is present, and, as a cover, the first image source found in the item's description HTML. A
 * fresh row is inflated on every call; the view passed in is not reused.
 */
package br.com.selvevel.smartradio.news;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;

import com.loopj.android.image.SmartImageView;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.matshofman.saxrssreader.RssItem;

public class ListViewAdapter extends ArrayAdapter<RssItem> {

    private final Activity context;
    private final RssItem news[];

    public ListViewAdapter(Activity context, RssItem[] news) {
        super(context, R.layout.news_listview_row, news);
        this.context = context;
        this.news = news;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        // Infla a linha da lista
        View rowView = inflater.inflate(R.layout.news_listview_row, null, true);

        RssItem item = news[position];

        TextView txtTitle = (TextView) rowView.findViewById(R.id.textView);

        txtTitle.setText(item.getTitle());

        SmartImageView imageView = (SmartImageView) rowView.findViewById(R.id.imageViewCover);

        TextView pubDate = (TextView) rowView.findViewById(R.id.textview_pubdate);
        Calendar calendar = Calendar.getInstance();
        // Items without a date leave the date text as the layout defines it.
        if(item.getPubDate() != null) {
            calendar.setTime(item.getPubDate());
            pubDate.setText(Utilities.formatDate(calendar));
        }

        // Usa a primeira imagem (atributo src) da descrição como capa
        if (item.getDescription() != null) {
            // Group 2 takes everything after src=, skipping an optional quote, up to the next
            // quote character; for src='a.jpg' it yields a.jpg.
            Pattern p = Pattern.compile("src\\s*=\\s*([\"'])?([^\"']*)");
            Matcher m = p.matcher(item.getDescription());
            // Only the first match is used, and with no match the image view keeps its layout
            // default.
            if (m.find())
                imageView.setImageUrl(m.group(2));
        }

        // Retorna a View que representa o item no ListView
        return rowView;
    }

}
