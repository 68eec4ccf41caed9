package lorvilia.opencart.mobikul;

// SKELETON: to be written by its job.
public class ProductActivity extends BaseActivity {
}
