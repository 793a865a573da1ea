package PrilaTix;

/**
 * The service request being served on this thread: its service and its URL.
 */
class ContextHolder {
   private static final ThreadLocal<ContextHolder> current = new ThreadLocal<ContextHolder>();
   private final ServiceInfo serviceInfo;
   private final String requestUrl;

   ContextHolder(ServiceInfo serviceInfo, String requestUrl) {
      this.serviceInfo = serviceInfo;
      this.requestUrl = requestUrl;
   }

   /** The request of this thread, or null outside of one. */
   static ContextHolder get() {
      return current.get();
   }

   /** Makes the context the one of this thread; null ends it. */
   static void set(ContextHolder context) {
      current.set(context);
   }

   ServiceInfo getServiceInfo() {
      return serviceInfo;
   }

   String getRequestUrl() {
      return requestUrl;
   }
}
