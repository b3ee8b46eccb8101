package com.brilabex.extensibility.utils;

import com.brilabex.common.utils.DateUtilities;
import com.brilabex.extensibility.ExtensionPackageConstants;
import com.brilabex.extensibility.resources.UIResourceRegistrationContent;
import com.brilabex.logging.LogUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.io.input.BOMInputStream;
import org.joda.time.DateTime;
import org.slf4j.Logger;

public class UIResourceUtilities {

	/**
	 * Enumeration that will tell the code which target location the optimized content should be placed in
	 */
	public enum UITarget {Composer, Runtime};
	/**
	 * Enumeration that will tell the code whether the modification should add or remove the chunk of content from the file
	 */
	public enum FileModification {Add, Remove};

	private static Logger _logger = LogUtilities.getInstance().getApplicationLogger(UIResourceUtilities.class);

	/**
	 * This method examines the in-memory representation of a file and decides if it is empty, that is, it only contains
	 * boilerplate content such as the chunk start and end tokens.
	 * 
	 * @param contents the lines of the file
	 * @param beginToken the chunk start token
	 * @param endToken the chunk end token
	 * @return true if the file has no lines or only the start and end tokens
	 */
	private static boolean fileContentIsEmpty(List<String> contents, String beginToken, String endToken) {
		boolean isEmpty = false;
		if (contents.size() == 0) {
			isEmpty = true;
		}else if (contents.size() == 2 && 
			contents.contains(beginToken) &&
			contents.contains(endToken)){
			isEmpty = true;
		}
		return isEmpty;
	}	
	
	/**
	 * Runtime updates both the runtime and the Squeal registration files, and Composer updates
	 * one. Any other target, including null, changes nothing.
	 */
	public static void updateUIScriptRegistration(UITarget target, UIResourceRegistrationContent content) throws IOException {
		List<RegistrationIO> io = new ArrayList<RegistrationIO>();
		
		if (target == UITarget.Composer) {
			String contentDir = ExtensionPackageConstants.getComposerJSDir();
			File composerRegFile = getComposerRegistrationFile();
			io.add(new RegistrationIO(composerRegFile, contentDir));
		}else if (target == UITarget.Runtime) {
			File runtimeRegFile = getRuntimeRegistrationFile();
			String runtimeOptimizedDir = ExtensionPackageConstants.getRuntimeJSDir();
			io.add(new RegistrationIO(runtimeRegFile, runtimeOptimizedDir));
			
			File squealRegFile = getSquealRegistrationFile();
			String squealOptimizedDir = ExtensionPackageConstants.getSquealJSDir();
			io.add(new RegistrationIO(squealRegFile, squealOptimizedDir));
		}

		// Order matters here. The old combined file is deleted and both sections are emptied
		// before new entries go in, so repeated registration replaces entries rather than piling
		// them up. cleanRegistrationFile throws if the registration file is missing.
		for (RegistrationIO regIO : io) {
			String contentDir = regIO.getOptimizedContentDir();
			File registrationFile = regIO.getRegistrationFile();
			
			//	The assumption here is that there is only one instance of this file - we don't handle if it has multiple entries
			File combinedFile = getOptimizedFile(contentDir);
			if(combinedFile != null) {
				//	Delete the combined file
				combinedFile.delete();
			}
			
			//	Clean the registration file of the optimized tags
			cleanRegistrationFile(registrationFile, "BEGIN_OPTIMIZED_JS", "END_OPTIMIZED_JS");
			
			//	Clean the registration file of the external tags
			cleanRegistrationFile(registrationFile, "BEGIN_EXTENSION_SCRIPTS", "END_EXTENSION_SCRIPTS");

			if(content.hasOptimizedContent()) {
				//	Create the combined file
				String optimizedFile = generateOptimizedFileName(".js"); 
				createOptimizedContent(content, contentDir, optimizedFile);
				
				List<String> fileEntry = new ArrayList<String>();
				fileEntry.add(generateOptimizedJSEntry(optimizedFile));
				modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_OPTIMIZED_JS", "END_OPTIMIZED_JS", fileEntry);
			}
		
			//	Copy new external content to the registration file
			if(content.hasExternalContent()){
				// modifyTokenizedFile removes lines that are already present from this list in
				// place.
				modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_EXTENSION_SCRIPTS", "END_EXTENSION_SCRIPTS", content.getExternalContentEntries());
			}
		}
	}
	
	/**
	 * Same target mapping and step order as updateUIScriptRegistration, using the CSS directories
	 * and tokens.
	 */
	public static void updateUIStyleRegistration(UITarget target, UIResourceRegistrationContent content) throws IOException {
		List<RegistrationIO> io = new ArrayList<RegistrationIO>();
		
		if (target == UITarget.Composer) {
			String contentDir = ExtensionPackageConstants.getComposerCSSDir();
			File composerRegFile = getComposerRegistrationFile();
			io.add(new RegistrationIO(composerRegFile, contentDir));
		}else if (target == UITarget.Runtime) {
			File runtimeRegFile = getRuntimeRegistrationFile();
			String runtimeOptimizedDir = ExtensionPackageConstants.getRuntimeCSSDir();
			io.add(new RegistrationIO(runtimeRegFile, runtimeOptimizedDir));
			
			File squealRegFile = getSquealRegistrationFile();
			String squealOptimizedDir = ExtensionPackageConstants.getSquealCSSDir();
			io.add(new RegistrationIO(squealRegFile, squealOptimizedDir));
		}

		for (RegistrationIO regIO : io) {
			String contentDir = regIO.getOptimizedContentDir();
			File registrationFile = regIO.getRegistrationFile();
			
			//	The assumption here is that there is only one instance of this file - we don't handle if it has multiple entries
			File combinedFile = getOptimizedFile(contentDir);
			if(combinedFile != null) {
				//	Delete the combined file
				combinedFile.delete();
			}
			
			//	Clean the registration file of the optimized tags
			cleanRegistrationFile(registrationFile, "BEGIN_OPTIMIZED_CSS", "END_OPTIMIZED_CSS");
			
			//	Clean the registration file of the external tags
			cleanRegistrationFile(registrationFile, "BEGIN_EXTENSION_CSS", "END_EXTENSION_CSS");
	
			if(content.hasOptimizedContent()) {
				//	Create the combined file
				String optimizedFile = generateOptimizedFileName(".css"); 
				createOptimizedContent(content, contentDir, optimizedFile);
				
				List<String> fileEntry = new ArrayList<String>();
				fileEntry.add(generateOptimizedCSSEntry(optimizedFile));
				modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_OPTIMIZED_CSS", "END_OPTIMIZED_CSS", fileEntry);
			}
		
			//	Copy new external content to the registration file
			if(content.hasExternalContent()){
				modifyTokenizedFile(registrationFile, FileModification.Add, "BEGIN_EXTENSION_CSS", "END_EXTENSION_CSS", content.getExternalContentEntries());
			}
		}
	}
	
	/**
	 * Rewrites the file, changing only the lines between the first line containing beginToken and
	 * the next line containing endToken; both token lines are kept. The file must contain both
	 * tokens in that order. Text is written back in the charset named by its BOM, or in UTF-8 when
	 * there is none.
	 */
	private static void modifyTokenizedFile(File fileToModify, FileModification action, String beginToken, String endToken, List<String> entries) throws IOException{
		BufferedReader reader = null;
		Charset encoding = StandardCharsets.UTF_8;
		InputStreamReader isr;
		List<String> inMemoryFile = new ArrayList<String>();
		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Updating registration file [name: {}]",
						fileToModify.getAbsoluteFile());
			}
			String currentLine = "";
			FileInputStream fis = new FileInputStream(fileToModify);
			// Passing false drops the mark from the decoded text. Only UTF-8 and UTF-16 marks are
			// recognised; a file without one is read as UTF-8.
			BOMInputStream bis = new BOMInputStream(fis, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE);
			if (bis.hasBOM()) {
				ByteOrderMark bom = bis.getBOM();
				encoding = Charset.forName(bom.getCharsetName());
				if (_logger.isDebugEnabled()) {
					Object[] logParams = new Object[] { bom.toString(), fileToModify.getAbsoluteFile(), encoding.name() };
					_logger.debug("Byte-Order-Mark (BOM) found [bom: {}, file: {}], using {} encoder to read file", logParams);
				}
			}else {
				//  No byte order mark found - this could be perfectly fine, many text files exist without them
				if (_logger.isDebugEnabled()) {
					_logger.debug("No Byte-Order-Mark (BOM) found [file: {}], using default encoding to read file [encoder: {}]",
							fileToModify.getAbsoluteFile(),encoding.name());
				}
			}
			isr = new InputStreamReader(bis, encoding);
			reader = new BufferedReader(isr);

			//	Accumulate the current content of the registration file that comes before the optimized chunks
			while (!(currentLine = reader.readLine()).contains(beginToken)) {
				inMemoryFile.add(currentLine);
			}
			inMemoryFile.add(currentLine);
			// The begin/end tokens are left in the file and only the content between them is changed
			
			// Depending on the modification action, we load the content so that it is written to the file
			
			if (action == FileModification.Add) {
				//	Accumulate the previous chunk of extension entries minus the entries we were given
				while (!(currentLine = reader.readLine()).contains(endToken)) {
						//	Remove any entries from the list we're going to add if it exists already in the registration file
						if (entries.contains(currentLine)) {
							entries.remove(currentLine);
						}
						inMemoryFile.add(currentLine);
				}
				
				String endTokenLine = currentLine;
				
				//	Append the new content chunk to the end of the registration file				
				for(String entry : entries) {
					inMemoryFile.add(entry);
				}
				
				inMemoryFile.add(endTokenLine);
			}else if (action == FileModification.Remove) {
	            //  If entries is null, then the input file is being asked to be virtually "emptied" of content:
				boolean removeAll = (entries == null)?  true : false;
				
				while (!(currentLine = reader.readLine()).contains(endToken)) {
		        	if ((removeAll == false) && (entries.contains(currentLine) == false)){
		        		inMemoryFile.add(currentLine);
		        	}
				}
				//  Add the end token line as it was read
				inMemoryFile.add(currentLine);
			}
			
			//	Accumulate the remaining contents of the registration file (if there are any)
			while ((currentLine = reader.readLine()) != null) {
				inMemoryFile.add(currentLine);			
			}
		} finally {
			if (reader != null) {
				reader.close();
			}			
		}		
		// The file is deleted before it is rewritten. If nothing, or only the two token lines,
		// remain, it stays deleted, and a later cleanRegistrationFile on it throws.
		FileUtils.forceDelete(fileToModify);
		if (!fileContentIsEmpty(inMemoryFile, beginToken, endToken)) {
			if (_logger.isDebugEnabled())
				_logger.debug("Writing {} using {} encoding...", fileToModify.getAbsoluteFile(), encoding);
			// Only the charset named by the mark is reused; the mark itself is not written back.
			FileUtils.writeLines(fileToModify, encoding.name(), inMemoryFile);
		}
	}

	private static File getComposerRegistrationFile() {
		File registrationFile = new File(ExtensionPackageConstants.getComposerRegistrationFileName());
		return registrationFile;
	}
	private static File getRuntimeRegistrationFile() {
		File registrationFile = new File(ExtensionPackageConstants.getRuntimeRegistrationFileName());
		return registrationFile;
	}
	//	Gets the Squeal registration file
	private static File getSquealRegistrationFile() {
		File registrationFile = new File(ExtensionPackageConstants.getSquealRegistrationFileName());
		return registrationFile;
	}

	//	Retrieves the optimized file that contains the combined elements for extension based files
	private static File getOptimizedFile(String searchPath) {
		File f = null;
		String filter = "CombinedExtensions.*";
		FileFilter fileFilter = new WildcardFileFilter(filter);
		File searchDir = new File(searchPath);
		// listFiles gives null when the directory is missing or unreadable, and this method then
		// returns null. Its order is unspecified, so when several files match, any one of them may
		// be returned.
		File[] files = searchDir.listFiles(fileFilter);
		if(files != null && files.length > 0){
			//	The assumption here is that there is only one instance of this file
			f = files[0];
		}
		return f;
	}

	private static void createOptimizedContent(UIResourceRegistrationContent content, String contentDir, String optimizedFile) throws IOException {		
		// Always written as UTF-8, whatever encoding the registration file uses.
		File contentFile = new File(contentDir, optimizedFile);
		if (_logger.isDebugEnabled()) {
			_logger.debug("Creating optimized content [file: {}, encoding: {}]...",
					optimizedFile, StandardCharsets.UTF_8.name());
		}
		FileUtils.writeStringToFile(contentFile, content.getOptimizedContent().toString(), StandardCharsets.UTF_8);
	}

	private static String generateOptimizedFileName(String ext) {
		StringBuilder buffer = new StringBuilder();
		DateTime now = new DateTime();
		String timestamp = DateUtilities.formatDateTimeStamp(now);
		buffer.append("CombinedExtensions");
		buffer.append(".");
		buffer.append(timestamp);
		buffer.append(ext);
		return buffer.toString();
	}
	
	/**
	 * Gives a tab-indented script tag whose src is "js/" followed by the file name, for example
	 * "js/CombinedExtensions.<timestamp>.js".
	 */
	private static String generateOptimizedJSEntry(String optimizedFileName) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\t");
		buffer.append("<script type=\"text/javascript\" ");
		buffer.append(" charset=\"UTF-8\" ");
		buffer.append("src=\"js/");
		buffer.append(optimizedFileName);
		buffer.append("\"></script>");
		return buffer.toString();
	}
	
	private static String generateOptimizedCSSEntry(String optimizedFileName) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("\t");
		buffer.append("<link type=\"text/css\" ");
		buffer.append("rel=\"stylesheet\" ");
		buffer.append("href=\"css/");
		buffer.append(optimizedFileName);
		buffer.append("\" />");
		return buffer.toString();
	}
	
	/**
	 * Removes the content between the begin and end tokens of a registration file, keeping the tokens.
	 * @param registrationFile the registration file to clean
	 * @param beginToken the chunk start token
	 * @param endToken the chunk end token
	 * @throws IOException if the file does not exist or cannot be read or written
	 */
	private static void cleanRegistrationFile(File registrationFile, String beginToken, String endToken) throws IOException{
		BufferedReader reader = null;
		Charset encoding = StandardCharsets.UTF_8;
		InputStreamReader isr;
		List<String> inMemoryFile = new ArrayList<String>();
		try {
			if (_logger.isDebugEnabled()) {
				_logger.debug("Cleaning registration file [name: {}]",
						registrationFile.getAbsoluteFile());
			}
			String currentLine = "";
			// Checked up front so the error names the missing file's path.
			if(registrationFile.exists() == false)
				throw new IOException(String.format("Cannot clean UI registration file [%s] because it does not exist", registrationFile.getAbsolutePath()));
			
			FileInputStream fis = new FileInputStream(registrationFile);
			BOMInputStream bis = new BOMInputStream(fis, false, ByteOrderMark.UTF_8, ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE);
			if (bis.hasBOM()) {
				ByteOrderMark bom = bis.getBOM();
				encoding = Charset.forName(bom.getCharsetName());
				if (_logger.isDebugEnabled()) {
					Object[] logParams = new Object[] { bom.toString(), registrationFile.getAbsoluteFile(), encoding.name() };
					_logger.debug("Byte-Order-Mark (BOM) found [bom: {}, file: {}], using {} encoder to read file", logParams);
				}
			}else {
				//  No byte order mark found - this could be perfectly fine, many text files exist without them
				if (_logger.isDebugEnabled()) {
					_logger.debug("No Byte-Order-Mark (BOM) found [file: {}], using default encoding to read file [encoder: {}]",
							registrationFile.getAbsoluteFile(),encoding.name());
				}
			}
			isr = new InputStreamReader(bis, encoding);
			reader = new BufferedReader(isr);
			//	Accumulate the current content of the registration file that comes before the optimized chunks
			while (!(currentLine = reader.readLine()).contains(beginToken)) {
				inMemoryFile.add(currentLine);
			}
			inMemoryFile.add(currentLine);
			//	Skip everything up to the endToken, then keep the endToken line
			while (!(currentLine = reader.readLine()).contains(endToken)) {
				// Don't collect the content, if any, between the start and end tokens
			}
			inMemoryFile.add(currentLine);
			
			//	Accumulate the remaining contents of the registration file (if there are any)
			while ((currentLine = reader.readLine()) != null) {
				inMemoryFile.add(currentLine);			
			}
		} finally {
			if (reader != null) {
				reader.close();
			}			
		}		
		
		FileUtils.forceDelete(registrationFile);
		if (!fileContentIsEmpty(inMemoryFile, beginToken, endToken)) {
			if (_logger.isDebugEnabled())
				_logger.debug("Writing {} using {} encoding...", registrationFile.getAbsoluteFile(), encoding);
			FileUtils.writeLines(registrationFile, encoding.name(), inMemoryFile);
		}
	}
}
