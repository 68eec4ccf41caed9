/*
 * Defines three public string constants, each a dotted key under one shared prefix, for other code
 * to reference.
 */
package lorvilia.opencart.mobikul;

public class Actions {
    public static final String DIR = "com.lorvilia.mobikul.fileselector.dir";
    public static final String SINGLE = "com.lorvilia.mobikul.fileselector.single";
    public static final String MULTIPLE = "com.lorvilia.mobikul.fileselector.multiple";
}
