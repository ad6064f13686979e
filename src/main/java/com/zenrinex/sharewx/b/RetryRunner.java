/*
 * Runs an action until it returns true or the retry budget runs out, sleeping between attempts;
 * run() makes at most retries + 1 attempts.
 */
package com.zenrinex.sharewx.b;

public class RetryRunner {

    public interface BackoffStrategy {
        void waitBeforeRetry(int attemptCount);
    }

    public interface RetryAction {
        boolean attempt();
    }

    public static class SleepBackoff implements BackoffStrategy {

        @Override
        public void waitBeforeRetry(int attemptCount) {
            try {
                Thread.sleep(100 * attemptCount);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private int maxRetries;
    private BackoffStrategy backoff = new SleepBackoff();

    public RetryRunner(int retries) {
        // Negative retries count as 0, which still allows one attempt.
        maxRetries = retries < 0 ? 0 : retries;
    }

    public static void run(RetryAction action, int retries) {
        if (action == null) {
            return;
        }
        RetryRunner runner = new RetryRunner(retries);
        // With retries 5, up to six attempts run. After each failure it waits 100 × i ms (0, 100 …
        // 500), including after the last failure, 1500 ms in all.
        for (int i = 0; i <= runner.maxRetries; i++) {
            if (action.attempt()) {
                break;
            }
            if (runner.backoff != null) {
                runner.backoff.waitBeforeRetry(i);
            }
        }
    }
}
