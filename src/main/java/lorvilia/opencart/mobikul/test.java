/*
 * Declares an empty public class with no fields or methods.
 */
package lorvilia.opencart.mobikul;

public class test {

	 
}
