package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the host's connection lock: one lock per connection, so that one thread at a time
 * uses it. No connection cannot be locked.
 */
public final class LockManager {
    private static final Map<Connection, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private LockManager() {
    }

    public static boolean lock(Connection conn) {
        try {
            return conn != null && LOCKS.computeIfAbsent(conn, c -> new ReentrantLock()).tryLock(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public static void unlock(Connection conn) {
        ReentrantLock lock = conn == null ? null : LOCKS.get(conn);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
