/*
 * An abstract class with one static run method whose body is empty.
 */
package app.quanolin;

public abstract class PlaceholderTask {

    public static void run() {

    }
}
