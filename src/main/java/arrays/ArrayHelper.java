package arrays;

import java.util.Arrays;

public class ArrayHelper {

    // Joins the arrays in the order given: the first array's elements come first.
    @SafeVarargs
    public static <T> T[] concat(T[]... arrays) {
        int length = 0;
        for (T[] array : arrays) {
            length += array.length;
        }
        T[] result = Arrays.copyOf(arrays[0], length);
        int offset = arrays[0].length;
        for (int i = 1; i < arrays.length; i++) {
            System.arraycopy(arrays[i], 0, result, offset, arrays[i].length);
            offset += arrays[i].length;
        }
        return result;
    }
}
