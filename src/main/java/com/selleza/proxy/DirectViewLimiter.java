package com.selleza.proxy;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Limits the number of concurrent Direct View requests.
 *
 * <p>The limit is enforced globally and per device. The per device limit prevents a single unresponsive device from exhausting all available slots, which would result in new Direct View requests being rejected for all other devices too.</p>
 */
public final class DirectViewLimiter {

    private static final Logger logger = LoggerFactory.getLogger(DirectViewLimiter.class);
    /**
     * Rejection warnings are rate-limited to one per device per minute, so a saturated device
     * cannot flood the log.
     */
    private static final long SATURATION_LOG_INTERVAL_MILLISECONDS = 60_000L;

    private final Semaphore globalPermits;
    private final ConcurrentMap<UUID, Semaphore> perDevicePermits = new ConcurrentHashMap<>();
    /**
     * Keyed by device id; entries are created on first rejection and never removed.
     */
    private final ConcurrentMap<UUID, AtomicLong> lastSaturationLog = new ConcurrentHashMap<>();
    private final int maxTotal;
    private final int maxPerDevice;
    private final long waitMilliseconds;

    public DirectViewLimiter(int maxTotal, int maxPerDevice, int waitMilliseconds) {
        if (maxTotal < 1 || maxPerDevice < 1) {
            throw new IllegalArgumentException("Direct View concurrency limits must be at least 1, got total=" + maxTotal + ", perDevice=" + maxPerDevice);
        }
        this.maxTotal = maxTotal;
        this.maxPerDevice = maxPerDevice;
        // A negative wait is clamped to 0, which makes the per-device acquire a non-blocking
        // attempt.
        this.waitMilliseconds = Math.max(0, waitMilliseconds);
        this.globalPermits = new Semaphore(maxTotal);
        logger.info("Direct View concurrency limited to {} request(s) in total, {} per device, waiting up to {} ms for a per-device slot.",
                maxTotal, maxPerDevice, this.waitMilliseconds);
    }

    /**
     * Tries to acquire a permit for the given device.
     *
     * @return an {@link AutoCloseable} permit which must be closed once the request finishes, or {@code null} if no slot is available and the request should be rejected.
     */
    public Permit tryAcquire(UUID deviceId) {
        // The global permit is taken first, without waiting, so a saturated system rejects at once
        // instead of queueing callers on a device semaphore.
        if (!globalPermits.tryAcquire()) {
            logRejection(deviceId, "the global limit of " + maxTotal + " concurrent request(s) is reached");
            return null;
        }
        // One semaphore per device, created lazily and kept for the life of the limiter; all
        // callers for the same device share it.
        Semaphore devicePermits = perDevicePermits.computeIfAbsent(deviceId, id -> new Semaphore(maxPerDevice));
        boolean acquired;
        try {
            acquired = devicePermits.tryAcquire(waitMilliseconds, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            // The global permit taken above must be handed back on every failure path, or the
            // total capacity would shrink permanently.
            globalPermits.release();
            // Restores the interrupt flag cleared by the exception so callers can still see it.
            Thread.currentThread().interrupt();
            logRejection(deviceId, "the thread was interrupted while waiting for a slot");
            return null;
        }
        if (!acquired) {
            globalPermits.release();
            logRejection(deviceId, "the per-device limit of " + maxPerDevice + " concurrent request(s) is reached");
            return null;
        }
        return new Permit(devicePermits);
    }

    private void logRejection(UUID deviceId, String reason) {
        logger.debug("Rejecting Direct View request for device [{}]: {}.", deviceId, reason);
        long now = System.currentTimeMillis();
        // A fresh counter starts at 0, so the first rejection for a device always passes the
        // interval check and is logged.
        AtomicLong lastLogged = lastSaturationLog.computeIfAbsent(deviceId, id -> new AtomicLong(0));
        long previous = lastLogged.get();
        // Only the thread whose compareAndSet wins logs the warning; concurrent rejections that
        // read the same previous value skip it.
        if (now - previous >= SATURATION_LOG_INTERVAL_MILLISECONDS && lastLogged.compareAndSet(previous, now)) {
            logger.warn("Rejecting Direct View requests for device [{}] because {}. The device is most likely unresponsive; this protects the rest of DFM from being starved.", deviceId, reason);
        }
    }

    int availableGlobalPermits() {
        return globalPermits.availablePermits();
    }

    public final class Permit implements AutoCloseable {

        private final AtomicBoolean released = new AtomicBoolean();
        private final Semaphore devicePermits;

        private Permit(Semaphore devicePermits) {
            this.devicePermits = devicePermits;
        }

        @Override
        public void close() {
            // Closing twice releases only once, so a double close cannot push either semaphore
            // above its configured size.
            if (released.compareAndSet(false, true)) {
                // Per-device is released before global, the reverse of acquisition order.
                devicePermits.release();
                globalPermits.release();
            }
        }
    }
}
