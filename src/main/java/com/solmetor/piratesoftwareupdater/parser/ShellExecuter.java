/*
 * Stops packages that are no longer in the package list. Every entry of the existing list is
 * matched against the new list, and the entries left unmatched have their ensurestopped.sh run
 * through sudo. The returned flag reflects only the matching phase: failures while launching the
 * stop scripts are printed and do not change it.
 */
package com.solmetor.piratesoftwareupdater.parser;

import com.solmetor.piratesoftwareupdater.utils.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <b>Shell Executer</b>
 * <p>
 * This class helps in stopping software that is no longer in the package list.
 * </p>
 * <p>
 *
 */
public class ShellExecuter {
	
	private static Logger logger = Logger.getLogger(ShellExecuter.class);
	
	/**
	 * Compares the new package list with the existing one.
	 * For every existing software that is not part of the new list, its ensurestopped.sh script is run.
	 * @param newList
	 * @param existingList
	 * @return Boolean
	 */
	public boolean executeFiles(List<String> newList,List<String> existingList) {
		boolean executedResult = true;
		List<String> existingListCopy = new ArrayList<String>(existingList);
		for(String newListIteratedValue : newList) {
			try {
				Thread.sleep(500);
				Iterator<String> existingListIterator  = existingList.iterator();
				Thread.sleep(500);

				while(existingListIterator.hasNext()) {
					String nextVal = existingListIterator.next();

					// Matching is by substring, not equality. An existing entry abc matches the
					// new entry abc_x_1.2, so it is removed from the copy and is not stopped.
					if(newListIteratedValue.contains(nextVal)) {
						logger.info("Existing software "+nextVal);
						existingListCopy.remove(nextVal);
					} 
				}
			} catch (Exception e) {
				executedResult = false;
				logger.error("Unable to execute files "+e);
			}
			try {
				Thread.sleep(2000);
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		if(!existingListCopy.isEmpty()) {
			for(String unusedFirmwaresToKill : existingListCopy) {
				try {
					Thread.sleep(500);
					String[] existingNameSplit = unusedFirmwaresToKill.split("_");
					String _existingFile = existingNameSplit[0];
					// The third underscore field is used whole as the version directory, so
					// abc_x_1.2 runs abc/1.2/ensurestopped.sh under FILE_UPDATE_SERVER. The
					// process is started without waiting for it to finish.
					String _version = existingNameSplit[2];
					logger.info("Restarting software "+_existingFile+_version);
					File file = new File(Utilities.FILE_UPDATE_SERVER + _existingFile+"/"+_version);
					Runtime.getRuntime().exec("sudo sh " + file+"/"+"ensurestopped.sh");
				}catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return executedResult;
	}
	
}
