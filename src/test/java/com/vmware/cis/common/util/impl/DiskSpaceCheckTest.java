/*
 * Checks DiskSpaceCheckImpl and DiskSpaceCheckLog with the working directory and a path below it
 * that does not exist. The impl must give 0 to 100 for an existing path and -1 for a missing one,
 * and its list form must keep input order and repeats. The log must write one bracketed line per
 * file at init, one more per file after the one-second delay, and none after destroy.
 */
package com.vmware.cis.common.util.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.cis.common.util.DiskSpaceCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class DiskSpaceCheckTest {
   private static final String HERE = System.getProperty("user.dir");
   private static final String MISSING = HERE + "/no/such/path";

   @Test
   public void usedPercentageOfPathsInOrder() {
      DiskSpaceCheck check = new DiskSpaceCheckImpl();
      float here = check.getUsedPercentage(HERE);
      assertTrue("used " + here, here >= 0 && here <= 100);
      assertEquals(-1f, check.getUsedPercentage(MISSING), 0f);
      assertEquals(Arrays.asList(here, -1f, here),
         check.getUsedPercentage(Arrays.asList(HERE, MISSING, HERE)));
   }

   @Test
   public void logsEachFileNowAndAfterTheDelayUntilDestroyed() throws Exception {
      final List<String> lines = new ArrayList<String>();
      Handler handler = new Handler() {
         @Override
         public synchronized void publish(LogRecord record) {
            if (record.getMessage().startsWith("[")) {
               lines.add(record.getMessage());
            }
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      };
      Logger logger = Logger.getLogger(DiskSpaceCheckLog.class.getName());
      logger.addHandler(handler);
      DiskSpaceCheckLog log = new DiskSpaceCheckLog();
      try {
         log.setFiles(Arrays.asList(HERE, MISSING));
         log.setDelaySeconds(1);
         log.init();
         // Locks the handler, as the synchronized publish does, because the repeated lines may
         // arrive on another thread.
         synchronized (handler) {
            assertEquals(2, lines.size());
            assertTrue(lines.get(0), lines.get(0).startsWith("[" + HERE + " : "));
            assertEquals("[" + MISSING + " : -1.00]", lines.get(1));
         }
         // 1600 ms is past the 1-second delay but short of 2 seconds, so one more round gives 2 +
         // 2 = 4 lines.
         Thread.sleep(1600);
         synchronized (handler) {
            assertEquals(4, lines.size());
         }
         log.destroy();
         Thread.sleep(1600);
         synchronized (handler) {
            assertEquals(4, lines.size());
         }
      } finally {
         log.destroy();
         // Logger.getLogger shares the logger by name, so the handler is removed to keep it from
         // staying on for other tests.
         logger.removeHandler(handler);
      }
   }
}
