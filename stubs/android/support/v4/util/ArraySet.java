/*
 * Stand-in for the support library's ArraySet (not served by any registry here): a Set.
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
