/*
 * Declares a callback that receives a refresh flag and returns a boolean result.
 */
package app.callback;

public interface Refreshable {
    boolean onResult(boolean refresh);
}
