package lorvilia.opencart.mobikul;

// SKELETON: to be written by its job.
public class Cart extends BaseActivity {
    static Cart cartObject;
}
