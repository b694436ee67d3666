/*
 * Extracts a gzip-compressed tar archive into a destination directory, one entry at a time. The
 * archive path and the destination are set through the constructor or the setters, and untar reads
 * them back. Each entry name is canonicalized against the destination and rejected if it would
 * land outside it. A rejection aborts the whole extraction with an IOException.
 */
package com.solmetor.piratesoftwareupdater.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * <b>Packager</b>
 * <p>
 * This is a utility class for untarring a tar file
 * </p>
 * <p>
 *
 */
public class Packager {

	public void setTarFName(String tarFName) {
		this.tarFName = tarFName;
	}
	public void setfDestination(File fDestination) {
		this.fDestination = fDestination;
	}
	private String tarFName;
	private File fDestination;
	public String getTarFName() {
		return tarFName;
	}
	public File getfDestination() {
		return fDestination;
	}
	public Packager(String tarFileName, File dest){
		this.tarFName = tarFileName;
		this.fDestination = dest;
	}
	
	/**
	 * This methos untar the compressed file and extracts it own the fDestination.
	 * @throws IOException
	 */
	public void untar() throws IOException{
		System.out.println(this.getTarFName());
		System.out.println(this.getfDestination());
		// mkdirs creates the whole destination chain, unlike the single-level mkdir that
		// FileExtractor uses.
		this.getfDestination().mkdirs();
		try (TarInputStream tin = new TarInputStream(new GZIPInputStream(new FileInputStream(new File(this.getTarFName()))))) {
			TarEntry tarEntry = tin.getNextEntry();
			while(tarEntry != null){
				//Compute directories incase of nested structures in tar structure
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A rejected entry throws out of the loop. Entries already written stay on disk.
				File destPath = resolveEntryPath(this.getfDestination(), tarEntry.getName());
				System.out.println(this.getfDestination().toString() + File.separatorChar+ tarEntry.getName());
				if(tarEntry.isDirectory()){
					destPath.mkdir();
				}else{
					File directory = new File(destPath.getParent());
					if(!directory.exists()){
						directory.mkdirs();
					}
					try (FileOutputStream fout = new FileOutputStream(destPath)) {
						tin.copyEntryContents(fout);
					}
				}
				tarEntry = tin.getNextEntry();
			}
		}

	}

	/**
	 * Both paths are canonical, so .. segments and symbolic links are resolved before the
	 * comparison. Path.startsWith compares whole name elements. With base /d/abc, the entry ../x
	 * resolves to /d/x and is rejected, and a sibling /d/abcd is not treated as inside either.
	 */
	private File resolveEntryPath(File destination, String entryName) throws IOException {
		File baseDir = destination.getCanonicalFile();
		File target = new File(baseDir, entryName).getCanonicalFile();
		if (!target.toPath().startsWith(baseDir.toPath())) {
			throw new IOException("Entry is outside of the target directory: " + entryName);
		}
		return target;
	}
}
