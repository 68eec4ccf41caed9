/*
 * getContext builds a new wrapper on each call, and loadImageWithPlaceholder resizes the image to
 * width by height with centerInside, which scales it to fit inside that box without cropping.
 */
package lorvilia.opencart.mobikul;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/** Loads product images with Picasso, showing a placeholder until the image arrives. */
public class LoadImagewithPicasso {
    private final Context context;

    private LoadImagewithPicasso(Context context) {
        this.context = context;
    }

    public static LoadImagewithPicasso getContext(Context context) {
        return new LoadImagewithPicasso(context);
    }

    public void loadImageWithPlaceholder(ImageView imageView, String url, int width, int height) {
        Picasso.with(context).load(url).resize(width, height).centerInside()
                .placeholder(R.drawable.image_placeholder).into(imageView);
    }
}
