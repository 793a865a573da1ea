package PrilaTix;

import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

/** One REPLICATE at a time per query id: acquire(id, true) waits for and takes the lock, acquire(id, false) gives it back. */
class ReplicationLock {
  private static final Hashtable<String, ReentrantLock> locks = new Hashtable<>();

  static void acquire(String id, boolean lock) {
    ReentrantLock l = locks.computeIfAbsent(id.toLowerCase(), k -> new ReentrantLock());
    if (lock) {
      l.lock();
    } else if (l.isHeldByCurrentThread()) {
      l.unlock();
    }
  }
}
