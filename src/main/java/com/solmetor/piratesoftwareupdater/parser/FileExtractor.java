/*
 * Unpacks downloaded archives from the temp folder into per-package directories under
 * FILE_UPDATE_SERVER, then points each package's current link at the version directory taken from
 * its name. Names are split on underscores: the first field picks the package directory and the
 * third carries the version. Both methods keep going through the remaining names after a failure
 * and return false if any name failed.
 */
package com.solmetor.piratesoftwareupdater.parser;

import com.solmetor.piratesoftwareupdater.utils.Packager;
import com.solmetor.piratesoftwareupdater.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * <b>File Extractor</b>
 * <p>
 * This is a utility class for extracting the tar files to a particular location.
 * Along with this the remapCurrentFolders method, remaps the current folder to the version
 * of file which was updated.
 * </p>
 * <p>
 *
 */
public class FileExtractor {
	
	private static Logger logger = Logger.getLogger(FileExtractor.class);
	/**
	 * Extracting the passed filenames using the Packager utils.
	 * @param downloadedFiles
	 * @return boolean
	 */
	public boolean extractFile(List<String> downloadedFiles) {
		Iterator<String> filenameIterator = downloadedFiles.iterator();
		Boolean extractResult = true;
		while(filenameIterator.hasNext()) {
			try {
				Thread.sleep(500);
				String name = filenameIterator.next();
				String[] filename = name.split("_");
				// Only the first underscore field is used, so abc_x_1.2.tar.gz goes into directory
				// abc. mkdir creates just that one level, so FILE_UPDATE_SERVER must already
				// exist.
				File file = new File(Utilities.FILE_UPDATE_SERVER + filename[0]);
			    if (!file.exists()) {
			        file.mkdir();
			    }
				try {
					Packager packager = new Packager(Utilities.TEMP_FOLDER + "/" + name, file);
					packager.untar();
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					extractResult = false;
					logger.error(e);
				} catch (IOException e) {
					extractResult = false;
					e.printStackTrace();   
				}
			} catch (InterruptedException e1) {
				extractResult = false;
				logger.error(e1);
			}
			
		}
		return extractResult;
	}
	
	/**
	 * This method creates symbolic links for the untarred files to current folder.
	 * This point to the updated folder.
	 * @param fileName
	 * @return boolean
	 */
	public boolean remapCurrentFolders(List<String> fileName) {
		Iterator<String> filenameIterator = fileName.iterator();
		Boolean remaptResult = true;
		while(filenameIterator.hasNext()) {
			try {
				Thread.sleep(500);
				String name = filenameIterator.next();
				String[] filename = name.split("_");
				// abc_x_1.2.tar.gz gives the third field 1.2.tar.gz, its dot parts 1, 2, tar and
				// gz, and the version 1.2. A name with fewer than three fields or no dot in the
				// version throws here, and the generic catch marks the result false.
				String fName = filename[2];
				String[] existingSplit = fName.split("\\.");
				Thread.sleep(100);
				String versionValue = existingSplit[0]+"."+existingSplit[1];
				
				File file = new File(Utilities.FILE_UPDATE_SERVER + filename[0]);
				// ln -sfn replaces an existing current link in place rather than creating a link
				// inside the directory it points to. A nonzero exit status counts as failure.
				// exec(String) splits the command on whitespace, so the paths must not contain
				// spaces.
				if (Runtime.getRuntime().exec("ln -sfn " + file+"/"+versionValue+" " +file+"/current").waitFor() != 0) {
					remaptResult = false;
				}
			} catch (IOException e) {
				remaptResult = false;
				logger.error("Unable to untar files "+e);
			}catch(Exception ex) {
				remaptResult = false;
				logger.error(ex);
			}
		}
		return remaptResult;
	}
}
