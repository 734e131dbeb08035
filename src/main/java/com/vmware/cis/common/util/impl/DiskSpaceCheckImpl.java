/*
 * Reports how full the disk holding a path is, as a percentage, for one path or for each path in a
 * list. On Linux it runs df through the shell and parses the first line that survives its filters;
 * on Windows it computes from File space figures. Any other OS name, any failure or a missing
 * Windows path gives -1, and errors are logged, never thrown to the caller.
 */
package com.vmware.cis.common.util.impl;

import com.vmware.cis.common.util.DiskSpaceCheck;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiskSpaceCheckImpl implements DiskSpaceCheck {

    /**
     * Read once when the class loads; the branches below need exactly "Linux" or a name starting
     * with "Windows".
     */
    private static final String osName =
        System.getProperty("os.name");

    private static final Log _log = LogFactory.getLog(DiskSpaceCheckImpl.class);

    @Override
    public List<Float> getUsedPercentage(final List<String> paths)
    {
        // Results keep the order of paths, one entry per path, with -1 wherever a single check
        // failed.
        final LinkedList<Float> usedPercentages = new LinkedList<Float>();
        for (final String path : paths) {
			usedPercentages.add(getUsedPercentage(path));
		}
        return usedPercentages;
    }

    @Override
    public float getUsedPercentage(final String path)
    {
        // -1 stays the result for other OS names and for every failure below.
        float usedSpacePercentage = -1.0f;
        if (osName.equals("Linux")) {
            // Reads the "Use%" column of df for the path; the path is passed as
            // a positional shell argument so it is never parsed as shell code
            final String[] command =
                { "/bin/sh"
                        ,
                        "-c"
                        ,
                        "df -h \"$1\""
                                + " | grep -vE '^Filesystem|tmpfs|/dev/loop0' | awk '{ print $5 }' | cut -d'%' -f1 "
                        ,
                        "sh"
                        ,
                        path };
            try {
                final Process process = Runtime.getRuntime().exec(command);
                final BufferedReader reader =
                    new BufferedReader(new InputStreamReader(
                            process.getInputStream()));
                try {
                    // Only the first output line is used: grep drops the df header and lines
                    // naming tmpfs or /dev/loop0, awk takes the Use% column and cut strips the
                    // percent sign, so "42%" becomes 42.0. If df prints nothing, readLine gives
                    // null and the resulting exception is logged by the general catch.
                    final String line = reader.readLine();
                    usedSpacePercentage = Float.parseFloat(line.trim());
                } finally {
                    // Releases the process's pipes, whatever the reading gave; the JDK reaps the
                    // process itself.
                    reader.close();
                    process.getOutputStream().close();
                    process.getErrorStream().close();
                }
            } catch (final IOException e) {
            	if(_log.isErrorEnabled())
            			_log.error("File cannot be read",e);            
            } catch (final Exception e) {
            	if(_log.isErrorEnabled())
            		_log.error("Cannot read the parition/drive " + path,e);
            }
        } else if (osName.matches("Windows.*")) {
            try {
                final File dir = new File(path);
                if (dir.exists()) {
                    // getUsableSpace counts only space this JVM can use, so with 100 GB total and
                    // 25 GB usable the result is (100 - 25) * 100 / 100 = 75.
                    final float totalSpace = dir.getTotalSpace();
                    final float freeSpace = dir.getUsableSpace();
                    usedSpacePercentage =
                        ((totalSpace - freeSpace) * 100.0f) / totalSpace;
                }
            } catch (final Exception e) {
            	if(_log.isErrorEnabled())
            		_log.error("Cannot read the parition/drive " + path,e);
            }
        }
        return usedSpacePercentage;
    }
}
