package GeneralFunction;

import java.util.concurrent.locks.ReentrantLock;

/** A lock that one thread takes and gives back. */
public class Mutex {
    private final ReentrantLock lock = new ReentrantLock();

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        lock.unlock();
    }
}
