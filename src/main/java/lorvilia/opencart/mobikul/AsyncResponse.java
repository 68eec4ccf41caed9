/*
 * Declares a one-method callback through which an implementer receives a single string output.
 */
package lorvilia.opencart.mobikul;

public interface AsyncResponse {
    void processFinish(String output);
}
