package br.com.selvevel.smartradio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Station list rows: the station's logo (logo_<id>) and name.
 */
public class EmissoraAdapter extends ArrayAdapter<Emissora> {

    private final int mLayout;

    public EmissoraAdapter(Context context, int layout, Emissora[] emissoras) {
        super(context, layout, emissoras);
        mLayout = layout;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        View rowView = LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        Emissora emissora = getItem(position);

        ((TextView) rowView.findViewById(R.id.txt)).setText(emissora.name);
        ((ImageView) rowView.findViewById(R.id.img)).setImageResource(getContext().getResources()
                .getIdentifier("logo_" + emissora.id, "drawable", getContext().getPackageName()));

        return rowView;
    }
}
