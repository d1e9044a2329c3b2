/*
 * A static method that does nothing when called; the class holds no state.
 */
package app.util4;

public final class EmptyHelper {

    public static void noOp() {

    }

}
