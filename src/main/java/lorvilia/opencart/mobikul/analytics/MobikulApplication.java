package lorvilia.opencart.mobikul.analytics;

import android.app.Application;

import lorvilia.opencart.mobikul.CategoryActivity;
import lorvilia.opencart.mobikul.ProductActivity;

public class MobikulApplication extends Application {
    /** The running application, for code that has no context of its own. */
    public static MobikulApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public Class<?> viewProductSimple() {
        return ProductActivity.class;
    }

    public Class<?> viewCategoryGrid() {
        return CategoryActivity.class;
    }
}
