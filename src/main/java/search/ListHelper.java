/*
 * Walks a list by index with get, testing each element in order until the predicate first accepts
 * one.
 */
package search;

import java.util.List;
import java.util.function.Predicate;

public class ListHelper {

    // Index of the first element that matches, or -1 when none does.
    public static <T> int indexOf(List<T> list, Predicate<? super T> predicate) {
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return -1;
    }
}
