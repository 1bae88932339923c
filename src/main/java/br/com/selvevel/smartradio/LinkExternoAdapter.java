/*
 * Renders each LinkExterno as a row of the link_externo layout, showing its texto and the drawable
 * named by imagem.
 */
package br.com.selvevel.smartradio;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class LinkExternoAdapter extends ArrayAdapter<LinkExterno> {
    private final Activity context;
    private final LinkExterno[] arrayLinksExternos;

    public LinkExternoAdapter(Activity context, LinkExterno[] arrayLinksExternos) {
        super(context, R.layout.link_externo, arrayLinksExternos);
        this.context = context;
        this.arrayLinksExternos = arrayLinksExternos;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // A new row is inflated on every call, and the recycled view passed in is not used.
        View rowView = inflater.inflate(R.layout.link_externo, null,true);

        TextView txt = (TextView) rowView.findViewById(R.id.txt);
        ImageView img = (ImageView) rowView.findViewById(R.id.img);

        txt.setText(arrayLinksExternos[position].texto);
        // imagem must be the name of a drawable in this app's package, resolved at runtime through
        // getIdentifier.
        img.setImageResource(context.getResources().getIdentifier(arrayLinksExternos[position].imagem, "drawable", context.getPackageName()));

        return rowView;
    }

}
