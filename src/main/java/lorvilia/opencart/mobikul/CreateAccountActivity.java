package lorvilia.opencart.mobikul;

import java.util.regex.Pattern;

/** The e-mail rule of the account forms. */
public class CreateAccountActivity {
    static final Pattern EMAIL_PATTERN = Pattern.compile(
            "[a-zA-Z0-9+._%\\-]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
}
