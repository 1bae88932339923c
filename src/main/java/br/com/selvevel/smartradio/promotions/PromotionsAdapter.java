/*
 * Renders an array of promotions as list rows, choosing on each call between a compact beta row
 * with title and cover image and a row with title, description and an entry button. The entry
 * button first applies the listener login check. It then either starts a Facebook login asking for
 * profile, email and birthday permissions or, when a token already exists, asks the owning
 * fragment to fetch Facebook info. In both cases the tapped position is recorded in a static field
 * on PromotionsFragment.
 */
package br.com.selvevel.smartradio.promotions;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import br.com.selvevel.smartradio.BaseApplication;
import br.com.selvevel.smartradio.R;
import br.com.selvevel.smartradio.Utilities;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.loopj.android.image.SmartImageView;

import java.util.Arrays;

class PromotionsAdapter extends ArrayAdapter<Promotion> {

    private final Activity context;
    private final Promotion[] promotions;
    /**
     * Set through setPromotionsFragment; it must be set before an entry button is tapped while a
     * Facebook token exists.
     */
    private PromotionsFragment mPromotionsFragment;

    PromotionsAdapter(Activity context, Promotion[] promotions) {
        super(context, R.layout.fragment_promotions_row_beta, promotions);
        this.context = context;
        this.promotions = promotions;
    }


    @Override
    @NonNull
    public View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
        View view;
        // The layout is chosen from the selected station's flag on every call, so rows follow
        // whichever station is selected when they are drawn.
        if(BaseApplication.emissoraSelecionada.promotionsBeta){
            view = context.getLayoutInflater().inflate(R.layout.fragment_promotions_row_beta, null, true);

            TextView titleTextView = (TextView) view.findViewById(R.id.promotion_title);
            titleTextView.setText(promotions[position].getName());

            SmartImageView smartImageView = (SmartImageView) view.findViewById(R.id.promotion_image);
            smartImageView.setImageUrl(promotions[position].getCoverImageUrl());
        }else{
         view = context.getLayoutInflater().inflate(R.layout.fragment_promotions_row, null, true);

            TextView titleTextView = (TextView) view.findViewById(R.id.textview_name);
            titleTextView.setText(promotions[position].getName());

            TextView descriptionTextView = (TextView) view.findViewById(R.id.textview_description);
            descriptionTextView.setText(promotions[position].getDescription());

            Button mButton = (Button) view.findViewById(R.id.promotion_button);

            if(BaseApplication.multiplasEmissoras()){
                mButton.setTextColor(getPromotionButtonColor());
            }

            mButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Returns here when the listener login check fails, leaving the selected index
                    // unchanged.
                    if (!Utilities.checkListenerLogin(context)) {
                        return;
                    }

                    if (AccessToken.getCurrentAccessToken() == null) {
                        LoginManager.getInstance().logInWithReadPermissions(context, Arrays.asList("public_profile", "email", "user_birthday"));
                    } else {
                        mPromotionsFragment.fetchFacebookInfo();
                    }
                    // Recorded statically on PromotionsFragment so code outside this adapter can
                    // read which row was tapped.
                    PromotionsFragment.selectedPromotionIndex = position;
                }
            });
        }


        return view;
    }

    void setPromotionsFragment(PromotionsFragment promotionsFragment){
        mPromotionsFragment = promotionsFragment;
    }

    private int getPromotionButtonColor(){
        // Resolves the station style id and reads the styleable attributes from that style.
        TypedArray typedArray = getContext().obtainStyledAttributes(
                Utilities.getResourceIdWithPrefixAndType(getContext(),"style", "style"),
                R.styleable.styleable);

        // Reads corBotaoPromocao from the station style; a null or malformed color string makes
        // parseColor throw.
        String colorString = typedArray.getString(R.styleable.styleable_corBotaoPromocao);
        // recycle hands the TypedArray back for reuse; the colour string has already been read, so
        // parsing it afterwards still works.
        typedArray.recycle();

        return Color.parseColor(colorString);
    }
}
