package lorvilia.opencart.mobikul;

import android.util.Patterns;

import java.util.regex.Pattern;

/** The e-mail rule of the account forms: the platform's own. */
public class CreateAccountActivity {
    static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
}
