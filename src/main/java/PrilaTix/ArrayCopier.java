package PrilaTix;

/** Copies of cached arrays, so callers cannot change the cache. */
public class ArrayCopier {
  public static <T> T[] copy(T[] array) {
    return array.clone();
  }
}
