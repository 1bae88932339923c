/*
 * Fills a post list in which null entries mark ad slots. Those positions return a prebuilt native
 * ad layout from nativeAdList. Every other position inflates a row with the post's title, cover
 * image URL and formatted publication date. formatDate parses the post's timestamp string for
 * Utilities.formatDate and returns an empty string when parsing fails.
 */
package br.com.selvevel.smartradio.posts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;

import com.loopj.android.image.SmartImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class PostAdapter extends ArrayAdapter<Post> {

    private final Activity context;
    private final List<Post> posts;
    private final int adInterval;
    private final List<LinearLayout> nativeAdList;

    public PostAdapter(Activity context, List<Post> posts, List<LinearLayout> nativeAdList, int adInterval) {
        super(context, R.layout.activity_posts_row, posts);
        this.context = context;
        this.posts = posts;
        this.nativeAdList = nativeAdList;
        this.adInterval = adInterval;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();

        View rowView;

        if(posts.get(position) == null) {
            // This uses integer division, so with adInterval 5, position 5 maps to ad 0 and
            // positions 10 through 14 map to ad 1. adInterval must not be zero.
            int adIndex = (position / adInterval) - 1;
            // The same LinearLayout instance is returned each time this slot is shown.
            rowView = nativeAdList.get(adIndex);
        } else {
            // Configurando o layout da row
            rowView = inflater.inflate(R.layout.activity_posts_row, null, true);

            // Título
            TextView txtTitle = (TextView) rowView.findViewById(R.id.textview_title);
            txtTitle.setText(posts.get(position).getTitle());

            SmartImageView imageView = (SmartImageView) rowView.findViewById(R.id.imageViewCover);
            imageView.setImageUrl(posts.get(position).getUrlPicture());

            TextView pubDate = (TextView) rowView.findViewById(R.id.textview_pubdate);
            pubDate.setText(formatDate(posts.get(position).getPubDate()));
        }

        // Retorna a View que representa o item no ListView
        return rowView;
    }

    private String formatDate(String date) {
        Calendar calendar = Calendar.getInstance();
        // The parser expects a two-digit year, a literal T, milliseconds and a numeric zone offset
        // such as -0300.
        SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
        try {
            calendar.setTime(sdf.parse(date));
            return Utilities.formatDate(calendar);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }
}
