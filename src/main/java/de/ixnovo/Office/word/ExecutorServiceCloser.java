/*
 * Shuts an executor down and blocks until it has terminated, leaving the shared common pool
 * untouched.
 */
package de.ixnovo.Office.word;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public abstract class ExecutorServiceCloser {
    // Fährt den ExecutorService herunter und wartet, bis er beendet ist
    public static void close(ExecutorService service) {
        if (service != ForkJoinPool.commonPool()) {
            boolean terminated = service.isTerminated();
            if (!terminated) {
                service.shutdown();
                boolean interrupted = false;
                while (!terminated) {
                    try {
                        // Waits in one-day slices until termination; the loop has no other exit,
                        // so a task that never ends blocks here.
                        terminated = service.awaitTermination(1L, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        // Only the first interrupt escalates to shutdownNow; waiting continues and
                        // the thread's interrupt flag is restored afterwards.
                        if (!interrupted) {
                            service.shutdownNow();
                            interrupted = true;
                        }
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
