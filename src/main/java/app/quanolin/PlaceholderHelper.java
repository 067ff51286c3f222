/*
 * An abstract class with one static run method whose body is empty.
 */
package app.quanolin;

public abstract class PlaceholderHelper {

    public static void run() {

    }
}
