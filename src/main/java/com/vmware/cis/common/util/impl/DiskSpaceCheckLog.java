/*
 * Logs the used-space percentage of a configured list of paths, first when init is called and then
 * again after each delay. init runs one LogDump on the caller's thread, and each run schedules the
 * next one on a single daemon thread from its finally block, so the chain goes on after failures
 * until destroy stops the executor. The list and the delay are read afresh on every run.
 */
package com.vmware.cis.common.util.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean to check the space and log at regular frequency.
 */

public class DiskSpaceCheckLog {

    /**
     * Thirty minutes between checks unless setDelaySeconds changes it.
     */
    private static final long DEFAULT_DELAY_S = 1800;
    private static final Log _log = LogFactory.getLog(DiskSpaceCheckLog.class);
    private final ScheduledExecutorService _ses;
    private List<String> _files;
    private long _delaySeconds = DEFAULT_DELAY_S;

    public DiskSpaceCheckLog() {
        final ThreadGroup tg = new ThreadGroup("DiskSpaceCheckLog");
        final ThreadFactory threadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                final Thread t = new Thread(tg, r);
                // Daemon threads keep the pending check from holding the JVM open at exit.
                t.setDaemon(true);
                return t;
            }
        };
        _ses = Executors.newScheduledThreadPool(1, threadFactory);
    }
    public void setFiles(final List<String> files) {
        this._files = files;
    }

    public void setDelaySeconds(final long delay) {
        this._delaySeconds = delay;
    }

    /**
     * The first check blocks the caller; later ones run on the executor thread.
     */
    public void init() {
        new LogDump().call();
    }

	public void destroy() {
		// shutdownNow also cancels the check already scheduled, which shutdown would still run.
		_ses.shutdownNow();
	}

	class LogDump implements Callable<Void> {

        @Override
        public Void call() {
            final DiskSpaceCheckImpl diskSpaceCheck = new DiskSpaceCheckImpl();
            Float usedPercentage = -1f;
            final SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss");
            final Date now = new Date();
            try {
                // With info logging off, no path is checked, but the next run is still scheduled.
                if (_log.isInfoEnabled()) {
                    _log.info("==== Disk Space Check at [" + dateFormat.format(now)
                            + "] ==== \nFileName : DiskSpaceUsedPercentage");
                    for (final String file : _files) {
                        usedPercentage = diskSpaceCheck.getUsedPercentage(file);
                        // A value of 42.0 prints as "[/data : 42.00]", and -1 from an unsupported
                        // OS as "-1.00".
                        _log.info(String.format("[%s : %3.2f]", file, usedPercentage));
                    }
                }
            } catch (final Exception e) {
            	if(_log.isErrorEnabled())
            		_log.error("Failed to check space",e);
            } finally {
                    // The delay is read here on each run, so a new setDelaySeconds value applies
                    // from the next scheduling.
                    _ses.schedule(this, _delaySeconds, TimeUnit.SECONDS);
            }
			return null;
        }
    }
}
