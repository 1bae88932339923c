/*
 * List adapter that turns each Content into a row from fragment_contents_row. Each row shows the
 * content's name, its description and a cover picture loaded from its picture URL.
 */
package br.com.selvevel.smartradio.contents;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import br.com.selvevel.smartradio.R;

import com.loopj.android.image.SmartImageView;

public class ContentsAdapter extends ArrayAdapter<Content> {
	private final Activity context;
	/**
	 * getView reads its rows from this array rather than from ArrayAdapter's own storage, so
	 * position must index into it.
	 */
	private final Content[] contents;

	public ContentsAdapter(Activity context, Content[] contents) {
		super(context, R.layout.fragment_contents_row, contents);
		this.context = context;
		this.contents = contents;
	}

	@NonNull
	@Override
	public View getView(int position, View view, @NonNull ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// Each call inflates a new row. The view argument offered for reuse is not used, so every
		// row is built from the layout again.
		View rowView = inflater.inflate(R.layout.fragment_contents_row, null, true);

		TextView txtTitle = (TextView) rowView.findViewById(R.id.textView);
		txtTitle.setText(contents[position].getName());

        SmartImageView imgView = (SmartImageView) rowView.findViewById(R.id.imageViewCover);
		imgView.setImageUrl(contents[position].getUrlPicture()); // Image Loading Library - Async

		TextView descriptionTextView = (TextView) rowView.findViewById(R.id.textview_description);
        descriptionTextView.setText(contents[position].getDescription());

		return rowView;
	}
}
