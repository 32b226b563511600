package com.valralor.mobitrip.commons.utils;

/**
 * An utility class for checking arguments and class states.
 */
public final class Args {

    // Constructors -----------------------------------------------------------

    private Args() {}


    // Reference checking -----------------------------------------------------

    /**
     * Checks if reference is not null.
     * 
     * @param ref Reference.
     * @throws IllegalArgumentException If reference is null.
     */
    public static <E> E checkNotNull(E ref) throws IllegalArgumentException {

        // Delegates with a fixed default message, so callers that need no detail still get an
        // IllegalArgumentException rather than a NullPointerException.
        return checkNotNull(ref, "Argument cannot be null.");
    }


    /**
     * Checks if reference is not null.
     * 
     * @param ref Reference.
     * @param message Detail message.
     * @throws IllegalArgumentException If reference is null.
     */
    public static <E> E checkNotNull(E ref, String message) throws IllegalArgumentException {

        // Routes through checkCondition so a null reference and a false condition raise the same
        // exception type.
        checkCondition(ref != null, message);
        return ref;
    }


    /**
     * Checks if reference is not null.
     * 
     * @param ref Reference.
     * @param format Format string.
     * @param args Format arguments.
     * @throws IllegalArgumentException If reference is null.
     */
    public static <E> E checkNotNull(E ref, String format, Object... args)
            throws IllegalArgumentException {

        // The format string is only applied when the reference is null, so building the message
        // costs nothing on the normal path.
        checkCondition(ref != null, format, args);
        return ref;
    }


    /**
     * Checks if array is not null and each of its element is not null.
     * 
     * @param array Array.
     * @throws IllegalArgumentException If array or one of its element is null.
     */
    public static <T> T[] checkContentNotNull(T[] array) throws IllegalArgumentException {

        // Counts elements as the loop advances, so the message names the zero-based index of the
        // first null, e.g. "position 2" for the third element.
        int i = 0;

        // The array itself is checked before the loop; an empty array passes and is returned
        // unchanged.
        for (T t : checkNotNull(array)) {
            checkNotNull(t, "Argument contains null on position %d", i);
            i++;
        }

        return array;
    }


    /**
     * Checks if array is not null and each of its element is not null.
     * 
     * @param array Array.
     * @param message Detail message.
     * @throws IllegalArgumentException If array or one of its element is null.
     */
    public static <T> T[] checkContentNotNull(T[] array, String message)
            throws IllegalArgumentException {

        for (T t : checkNotNull(array, message)) {
            // Every element failure reuses the same message, so it does not say which index was
            // null.
            checkNotNull(t, message);
        }

        return array;
    }


    /**
     * Checks if array is not null and each of its element is not null.
     * 
     * @param array Array.
     * @param format Format string.
     * @param args Format arguments.
     * @throws IllegalArgumentException If array or one of its element is null.
     */
    public static <T> T[] checkContentNotNull(T[] array, String format, Object... args)
            throws IllegalArgumentException {

        for (T t : checkNotNull(array, format, args)) {
            // The same format and arguments serve both the array check and each element check, so
            // the message cannot carry the index.
            checkNotNull(t, format, args);
        }

        return array;
    }


    /**
     * Checks if iterable is not null and each of its element is not null.
     * 
     * @param iterable Iterable.
     * @throws IllegalArgumentException If iterable or one of its element is null.
     */
    public static <E extends Iterable<?>> E checkContentNotNull(E iterable)
            throws IllegalArgumentException {

        int i = 0;

        // Iteration stops at the first null element; anything after it is never examined.
        for (Object t : checkNotNull(iterable)) {
            checkNotNull(t, "Argument contains null on position %d", i);
            i++;
        }

        return iterable;
    }


    /**
     * Checks if iterable is not null and each of its element is not null.
     * 
     * @param iterable Iterable.
     * @param message Detail message.
     * @throws IllegalArgumentException If iterable or one of its element is null.
     */
    public static <E extends Iterable<?>> E checkContentNotNull(E iterable, String message)
            throws IllegalArgumentException {

        for (Object t : checkNotNull(iterable, message)) {
            // As with arrays, the message gives no position, so several nulls all report
            // identically.
            checkNotNull(t, message);
        }

        return iterable;
    }


    /**
     * Checks if iterable is not null and each of its element is not null.
     * 
     * @param iterable Iterable.
     * @param format Format string.
     * @param args Format arguments.
     * @throws IllegalArgumentException If iterable or one of its element is null.
     */
    public static <E extends Iterable<?>> E checkContentNotNull(E iterable, String format,
            Object... args) throws IllegalArgumentException {

        for (Object t : checkNotNull(iterable, format, args)) {
            checkNotNull(t, format, args);
        }

        return iterable;
    }


    // Condition checking -----------------------------------------------------

    /**
     * Checks if condition expression evaluates to true.
     * 
     * @param expr Condition expression.
     * @throws IllegalArgumentException If condition expression resolves to false.
     */
    public static void checkCondition(boolean expr) throws IllegalArgumentException {

        checkCondition(expr, "Argument condition failed.");
    }


    /**
     * Checks if condition expression evaluates to true.
     * 
     * @param expr Condition expression.
     * @param message Detail message.
     * @throws IllegalArgumentException If condition expression resolves to false.
     */
    public static void checkCondition(boolean expr, String message) throws IllegalArgumentException {

        // Only a false expression throws; a true one returns without touching the message.
        if (!expr) {
            throw new IllegalArgumentException(message);
        }
    }


    /**
     * Checks if condition expression evaluates to true.
     * 
     * @param expr Condition expression.
     * @param format Format string.
     * @param args Format arguments.
     * @throws IllegalArgumentException If condition expression resolves to false.
     */
    public static void checkCondition(boolean expr, String format, Object... args)
            throws IllegalArgumentException {

        if (!expr) {
            // Formatting happens only on failure, and a malformed format string then throws from
            // String.format instead of the intended exception.
            throw new IllegalArgumentException(String.format(format, args));
        }
    }


    // State condition checking -----------------------------------------------

    /**
     * Checks if state condition evaluates to true.
     * 
     * @param expr State condition expression.
     * @throws IllegalStateException If state condition expression resolves to false.
     */
    public static void checkStateCondition(boolean expr) {

        checkStateCondition(expr, "State condition failed.");
    }


    /**
     * Checks if state condition evaluates to true.
     * 
     * @param expr State condition expression.
     * @param message Detail message.
     * @throws IllegalStateException If state condition expression resolves to false.
     */
    public static void checkStateCondition(boolean expr, String message) {

        if (!expr) {
            // IllegalStateException signals a bad object state, as opposed to the bad argument
            // reported by checkCondition.
            throw new IllegalStateException(message);
        }
    }


    /**
     * Checks if state condition evaluates to true.
     * 
     * @param expr State condition expression.
     * @param format Format string.
     * @param args Format arguments.
     * @throws IllegalStateException If state condition expression resolves to false.
     */
    public static void checkStateCondition(boolean expr, String format, Object... args) {

        if (!expr) {
            // Like the argument variant, the format is applied lazily, only when the state check
            // fails.
            throw new IllegalStateException(String.format(format, args));
        }
    }

}
