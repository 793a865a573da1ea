package PrilaTix;

import java.io.File;

/**
 * Name and path helpers.
 */
class NameUtils {
   /** The last part of the path. */
   static String getFileName(String path) {
      return new File(path).getName();
   }

   /** The URL of the request being served on this thread, or "" outside of one. */
   static String getRequestUrl() {
      ContextHolder context = ContextHolder.get();
      return context == null ? "" : context.getRequestUrl();
   }

   static boolean isBlank(String text) {
      return StringUtil.isBlank(text);
   }

   /** The file name of a path, or null. */
   static String shortName(String path) {
      return path == null ? null : getFileName(path);
   }

   /** The accessor of a column name, or null for an empty name. */
   static ColumnAccessor lookup(String name) {
      return isBlank(name) ? null : new ColumnAccessor(name);
   }
}
