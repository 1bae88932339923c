// Replacement for the SmartImageView library view, which can't be had here: an ImageView that
// hands its image URL on to Picasso.
package com.loopj.android.image;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class SmartImageView extends ImageView {

    public SmartImageView(Context context) {
        super(context);
    }

    public SmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setImageUrl(String url) {
        // An empty URL leaves the current image, as the library's view does.
        if (url == null || url.isEmpty()) {
            Picasso.with(getContext()).cancelRequest(this);
        } else {
            Picasso.with(getContext()).load(url).into(this);
        }
    }
}
