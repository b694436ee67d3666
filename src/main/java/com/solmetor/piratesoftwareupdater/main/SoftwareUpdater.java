/*
 * Starts the updater for one printer. The first command-line argument is the printer id: it is
 * handed to a CheckServer, which is then started. Any exception from creating or starting it is
 * logged and not rethrown.
 */
package com.solmetor.piratesoftwareupdater.main;

import com.solmetor.piratesoftwareupdater.watcher.CheckServer;

import org.apache.log4j.Logger;

/**
 * Main class of the software updater. 
 * Invoking this class, checkServer will get initialized.
 *
 */
public class SoftwareUpdater {

private static Logger logger = Logger.getLogger(SoftwareUpdater.class); 

	/**
	 * @param args the printer's id as first parameter
	 */
	public static void main(String[] args) {
		// With no argument, the program prints how to call it and exits with status zero before
		// contacting anything.
		if(args.length==0){
			System.out.println("Please give the printer's id as first parameter.");
			System.exit(0);
		}
		try{
			CheckServer server = new CheckServer(args[0]);
			server.start();
		}catch(Exception ex) {
			logger.error("Error when checking server  "+ex);
		}
	}

}
