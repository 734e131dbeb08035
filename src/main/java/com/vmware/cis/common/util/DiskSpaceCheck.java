package com.vmware.cis.common.util;

import java.util.List;

/**
 * Reports how full the filesystem holding a path is, as a percentage. The list form returns one
 * value per path, in the same order.
 */
public interface DiskSpaceCheck {
	/**
	 * It will find out the used space for the folder or drive, which is present
	 * in the <b> path </b> given as the input to the method. This use is for
	 * Windows and Linux both.
	 * 
	 * @param path
	 *            of the parition/drive for which you want to know the
	 *            UsedPercentage.
	 * @return partition/drive usedspace percentage
	 * 
	 * */
	public float getUsedPercentage(String path);

	/**
	 * It will find out the used space for the folder/drive/partition, which is present
	 * in the <b> paths </b> for the list given as the input to the method. This use is for
	 * Windows and Linux both.
	 * 
	 * @param paths
	 *            for which you want to know the used Percentage.
	 * @return it will return the list of all the partitions/drives in the same order
	 *         as given in <b> paths </b> with the used space in the percentage.
	 * 
	 * */
	public List<Float> getUsedPercentage(List<String> paths);
}
