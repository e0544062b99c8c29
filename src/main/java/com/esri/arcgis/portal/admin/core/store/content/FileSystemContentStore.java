/*
 * Keeps a portal content directory on the local file system, rooted at baseDir. It fills that
 * directory from template archives or a source directory, reads and writes JSON and properties
 * files at fixed relative paths, and copies the tree for backup, export and import. Path segments
 * and messages come from the STRINGS table, which the static initializer builds once, before any
 * instance exists. Bulk work (unzipping templates, rewriting item URLs) is handed to fixed thread
 * pools through a CompletionService, and the caller blocks on take() once per submitted task so a
 * failing task surfaces as an exception. getContent and putContent confine their paths below a
 * content root by comparing canonical paths.
 */
package com.esri.arcgis.portal.admin.core.store.content;

import com.esri.arcgis.discovery.CommonLogCode;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.persistence.objectstore.IObjectStore;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.ZipUtil;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.AdminProperties;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreConstants;
import com.esri.arcgis.portal.admin.core.site.backuprestore.BackupRestoreMode;
import com.esri.arcgis.portal.admin.core.site.backuprestore.ImportSiteException;
import com.esri.arcgis.portal.admin.core.system.IndexOptions;
import com.esri.arcgis.portal.admin.core.util.ConfigUtil;
import com.esri.arcgis.portal.admin.core.util.URLUpdaterCallable;
import com.esri.arcgis.portal.util.EnhancedProperties;
import com.esri.arcgis.portal.util.FileUtil;
import com.esri.arcgis.portal.util.PathFinder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

public class FileSystemContentStore implements ContentStore {
	private Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
	private static final String LEADING_STRING;
	/**
	 * Field initializers run in declaration order, so the executor on the next line is built with
	 * this value. updateItemUrls also reads it, both to size its own pool and to split the file
	 * list into at most this many chunks.
	 */
	private int threadCount = 10;
	ExecutorService executor = Executors.newFixedThreadPool(threadCount);
	CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
	/**
	 * Root of every path this class builds. It is set only by the constructor, and methods append
	 * File.separator plus table segments to it by plain string concatenation.
	 */
	String baseDir = null;
	/**
	 * Null until setContentStoreJson is called; getContentStoreJson returns whatever was stored,
	 * unchanged.
	 */
	JSONObject contentStoreJson=null;
	
	/**
	 * Holds the two archive names assigned in the static block. configurePortalSiteContent sizes
	 * its pool and its take() loop by this list's size.
	 */
	private static List<String> templateNames;
	/**
	 * Indexed by fixed positions throughout the class. The literal array in the static block has 8
	 * rows of 17, giving 136 entries, so valid indexes run from 0 to 135.
	 */
	private static final String[] STRINGS;

	static {
		LEADING_STRING = decode("");
		String[] encoded = new String[] {
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
		};
		// Decoding into a parallel array of the same length keeps index i of STRINGS matched to
		// index i of the literal array, which every STRINGS[n] lookup relies on.
		String[] decoded = new String[encoded.length];
		for (int index = 0; index < encoded.length; index++) {
			decoded[index] = decode(encoded[index]);
		}
		STRINGS = decoded;
		// Arrays.asList gives a fixed-size list, so its size stays at two.
		templateNames = Arrays.asList(decode(""), decode(""));
	}

	// XOR-decodes an obfuscated string literal with a five-step rolling key
	private static String decode(String encoded) {
		// toCharArray returns a fresh array, so the argument string is never altered.
		char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			// The key depends only on the position modulo 5. For example, index 7 gives 7 % 5 = 2
			// and key 101, and index 9 gives 9 % 5 = 4, which falls to the default key 26. Because
			// XOR is its own inverse, applying this method twice returns the original characters.
			switch (index % 5) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 127;
					break;
				case 2:
					key = 101;
					break;
				case 3:
					key = 127;
					break;
				default:
					key = 26;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		// intern returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}
    
	/**
	 * Stores the path as given, with no checks. Emptiness and writability are checked by the
	 * methods that use it.
	 */
	public FileSystemContentStore(String basedir) {
		this.baseDir = basedir;
	}
	
	/**
	 * The template archive is unzipped in three cases: the directory did not exist (it is then
	 * created), it exists but is empty, or overWrite is set. Every exception raised inside the try
	 * is replaced by UNABLE_TO_UNZIP_PORTAL_CONTENT, including the DIR_PATH_EMPTY and
	 * inaccessible-directory PortalExceptions thrown here.
	 */
	public void configureInitialPortalContent(boolean overWrite) {
    	try {
	    	if (baseDir == null || baseDir.isEmpty()) throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(STRINGS[121]).message());
	    	File file = new File(baseDir);
	    	boolean unzipPortalContentFromTemplate = false;
	        if (!file.exists()) {
	        	// mkdir creates only the last path component, so a missing parent leaves the
	        	// directory uncreated, and the writability check below then fails.
	        	file.mkdir();
	        	unzipPortalContentFromTemplate = true;
	        }else if (file.list().length==0) {
	        	unzipPortalContentFromTemplate = true;
	        }
	        else if (overWrite) {
	        	unzipPortalContentFromTemplate = true;
	        }
	        // Checked after the optional mkdir, so a directory created just now is also checked.
	        if (!FileUtil.canWrite(baseDir)) throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
	        if (unzipPortalContentFromTemplate) {
	        	logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT, new String[]{});
	        	String helpZipFile = PathFinder.getTemplateDir() + File.separator + STRINGS[122] + STRINGS[120];
				// Entries are extracted relative to the parent of baseDir, not into baseDir
				// itself. A missing archive returns silently, with no error.
				if (new File(helpZipFile).exists())	ZipUtil.unzip(helpZipFile, new File(baseDir).getParent());
				else return;
	        }else return;
    	}catch (Exception e) {
    		throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}
	}
	
	/**
	 * If the directory is missing it is created (one level only). Otherwise baseDir must be
	 * writable. The emptiness check runs afterwards, on the raw string.
	 */
	private void ensureWritableDir(File file) {
        if (!file.exists()) {
        	file.mkdir();
        }else if (!FileUtil.canWrite(baseDir)) throw new PortalException(AdminLogCode.COPYING_DIRECTORY_INACCESSIBLE);
		if (baseDir == null || baseDir.isEmpty()) throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(STRINGS[90]).message());
	}
 
	/**
	 * Fills an empty content directory from a source directory named in a properties file in the
	 * config dir. If that source is missing or empty, it unzips a template archive into baseDir's
	 * parent instead.
	 */
	public void configureInitialPortalContent() {
		File file = new File(baseDir);
		ensureWritableDir(file);
    	try {
	        // When baseDir exists as a regular file, neither branch runs and the method does
	        // nothing.
	        if (file.isDirectory()) {
	        	String portalConfigPropertiesFile = PathFinder.getConfigDir() + File.separator + STRINGS[131];
	        	PropertiesConfiguration portalConfigProperties = new PropertiesConfiguration(portalConfigPropertiesFile);
	        	String contentDir = portalConfigProperties.getString(STRINGS[127]);
	        	String helpSrcDir = contentDir + File.separator + STRINGS[129];
	        	File srcFile = new File(helpSrcDir);
	        	
	        	// A non-empty source is copied only when the target is empty, so existing content
	        	// is never overwritten. The archive branch below, by contrast, does not check
	        	// whether the target already has content.
	        	if (srcFile.exists() && srcFile.list().length != 0) {
	            	if (file.exists() && file.list().length == 0){
	        			logger.log(Level.INFO, AdminLogCode.COPYING_TEMPLATE_CONTENT, new String[]{});
	                   	FileUtil.copyDir(helpSrcDir, file.getAbsolutePath(), true);
	                	
	            	} else return;
	        	}else {
	        		logger.log(Level.INFO, AdminLogCode.UNZIPPING_TEMPLATE_CONTENT, new String[]{});
					String helpZipFile = PathFinder.getTemplateDir() + File.separator + STRINGS[128] + STRINGS[130];
					if (new File(helpZipFile).exists())	ZipUtil.unzip(helpZipFile, file.getParent());
				}
	        }
		} catch (Exception e) {
    		throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
		}
	}
	
	public void configurePortalSiteContent() {
    	// One thread per archive name, so both archives are extracted at the same time.
    	ExecutorService executor = Executors.newFixedThreadPool(templateNames.size());
    	CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executor);
    	File file = new File(baseDir);
		ensureWritableDir(file);
        Callable<Boolean> task = new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return false;
			}
		};
	    try {
		   	for (String name : templateNames) {
	           	String zipFile = PathFinder.getTemplateDir() + File.separator + name;
				completionService.submit(new UnzipTask(zipFile, file.getParent()));
			}
		   	// The number of take() calls equals the number of tasks submitted, so every result is
		   	// collected. get() rethrows a task's failure wrapped in ExecutionException, which the
		   	// catch then maps to UNABLE_TO_UNZIP_PORTAL_CONTENT.
		   	for (int i = 0; i < templateNames.size(); ++i) {
			   	completionService.take().get();
		   	}
	    }catch (Exception e) {
	    	throw new PortalException(AdminLogCode.UNABLE_TO_UNZIP_PORTAL_CONTENT);
	    }finally {
    		// shutdown runs on success and on failure alike. It stops new submissions and lets the
    		// pool's threads end once queued work finishes.
    		executor.shutdown();
	    }
	}
	
	/**
	 * Extracts one archive into a destination directory. The result is always null; only
	 * completion and failure matter to the caller.
	 */
	private class UnzipTask<V> implements Callable<V>{
		private String sourcePath;
		private String destPath;
		private UnzipTask(String srcPath, String destPath) {
			sourcePath = srcPath;
			this.destPath = destPath;
		}
		@Override
		public V call() throws Exception {
			try {
				// A missing archive is skipped without error, so one absent archive does not fail
				// the batch.
				if (new File(sourcePath).exists())	ZipUtil.unzip(sourcePath, destPath);
			}catch(Exception e) {
				throw e;
			}
			return null;
		}
	}

	/**
	 * Seeds the content directory first, then records its absolute path in the gateway properties.
	 * It sets five keys, three of them to empty strings, and saves. Finally it rewrites two config
	 * files by literal text substitution.
	 */
	public void configureSharingAPI(){
		try {
			configureInitialPortalContent();
			EnhancedProperties gwCommonProperties = new EnhancedProperties(PathFinder.getGwConfigPropertiesFilePath());
			File fileDir = new File(baseDir);
	    	gwCommonProperties.setProperty(STRINGS[93], STRINGS[92]);
	    	gwCommonProperties.setProperty(STRINGS[95], fileDir.getAbsolutePath());
	    	gwCommonProperties.setProperty(STRINGS[102], "");
	    	gwCommonProperties.setProperty(STRINGS[96], "");
	    	gwCommonProperties.setProperty(STRINGS[94], "");
	    	// save runs before either file rewrite, so a failure in a later step leaves the
	    	// properties already written while the XML files stay unchanged.
	    	gwCommonProperties.save();
	    	
	    	String gwConfigFile = PathFinder.getGWConfigPortalXmlFilePath();
			// String.replace substitutes every occurrence, matching literally rather than as a
			// regex.
			String gwConfigDoc = FileUtil.readFileAsString(gwConfigFile)
					.replace(STRINGS[103], STRINGS[101])
	    			.replace(STRINGS[104], STRINGS[98]);
			FileUtil.writeStringToFile(gwConfigFile, gwConfigDoc, true);

			String portalConfigFile = PathFinder.getPortalHomeDir() + File.separator + STRINGS[106] + File.separator + STRINGS[107] + File.separatorChar + STRINGS[99];
			String siteDoc = FileUtil.readFileAsString(portalConfigFile)
	    						.replace(STRINGS[97], STRINGS[100])
				    			.replace(STRINGS[91], STRINGS[105]);
			FileUtil.writeStringToFile(portalConfigFile, siteDoc, true);
		}catch(Exception e) {
			logger.debug(e);
			// The failure is logged at SEVERE, with the cause's message, and then rethrown wrapped
			// in PortalException.
			logger.log(Level.SEVERE, AdminLogCode.FAILED_TO_REGISTER_PORTAL_DIR.params(STRINGS[108],e.getLocalizedMessage()), new String[0]);
			throw new PortalException(e);
		}
	}
	

	/**
	 * Copies a file from the config dir into a subdirectory of the content store. If the file is
	 * absent, this does nothing.
	 */
	public void storeArchivedPortalConfig() {
		try {
	    	File backupFile = new File(PathFinder.getConfigDir() + File.separator + STRINGS[70]);
	    	if (backupFile.exists())	{
	    		String destDir = baseDir + File.separator + STRINGS[72]+ File.separator + STRINGS[71];
	    		FileUtil.copyFile(backupFile.getAbsolutePath(), destDir + File.separator + STRINGS[69], true);
	    	}
		}catch(Exception e) {
			throw new PortalException(e);
		}
	}

	/**
	 * Removes two files from the same subdirectory of the content store, skipping any that do not
	 * exist. File.delete signals failure by returning false rather than throwing, so a file that
	 * cannot be removed stays in place without an exception.
	 */
	public void deleteHAConfigFiles()throws Exception{
		String geodatabasesDirectory;
		String portalPermissionCaches;
		String portalPermissionCaches2;
		
		geodatabasesDirectory = baseDir + File.separator + STRINGS[60] + File.separator + STRINGS[57];
		portalPermissionCaches = geodatabasesDirectory + File.separator + STRINGS[59];
		portalPermissionCaches2 = geodatabasesDirectory + File.separator + STRINGS[58];
		
		File portalPermissionCachesFile = new File(portalPermissionCaches);
		try{
			if(portalPermissionCachesFile.exists()){
				portalPermissionCachesFile.delete();
			}
		}catch(Exception e){
			throw e;
		}
		File portalPermissionCaches2File = new File(portalPermissionCaches2);
		try{
			if(portalPermissionCaches2File.exists()){
				portalPermissionCaches2File.delete();
			}
		}catch(Exception e){
			throw e;
		}
	}
	
	/**
	 * Returns null when the file is absent or cannot be loaded, so callers must check for null
	 * before use.
	 */
	public EnhancedProperties getPortalConfigProperties(){
		try{
			String file = baseDir + File.separator  +
					STRINGS[73] + File.separator +
					STRINGS[75] + File.separator +
					STRINGS[74];
			EnhancedProperties properties = null;
			if(new File(file).exists()){
				properties = new EnhancedProperties(file);
			}
			return properties;			
		}catch(ConfigurationException e){
			logger.debug(e.getLocalizedMessage());
			return null;
		}
	}
	/**
	 * Writes back to the file the properties were loaded from. A failure is logged at debug and
	 * rethrown as PortalException.
	 */
	public void savePortalConfigProperties(EnhancedProperties props){
		try{
			props.save();
		}catch(ConfigurationException e){
			logger.debug(e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}
	/**
	 * Like getPortalConfigProperties, except that any Exception, not only ConfigurationException,
	 * yields null.
	 */
	public EnhancedProperties getNodesProperties(){
		try{
			String file = baseDir + File.separator +
					STRINGS[113] + File.separator +
					STRINGS[115] + File.separator +
					STRINGS[114];
			EnhancedProperties properties = null;
			if(new File(file).exists()){
				properties = new EnhancedProperties(file);
			}
			return properties;			
		}catch(Exception e){
			logger.debug(e.getLocalizedMessage());
			return null;
		}
	}
	
	/**
	 * Properties built in memory have no backing file, so a fixed path under baseDir is attached
	 * before saving. A ConfigurationException is logged at debug and not rethrown, so the caller
	 * is not told the save failed.
	 */
	public void saveNodesProperties(EnhancedProperties props){
		try{
			if(props.getFile() != null){
				props.save();
			}else{
				String file = baseDir + File.separator +
						STRINGS[119] + File.separator +
						STRINGS[118] + File.separator +
						STRINGS[117];
				props.setFile(new File(file));
				props.save();
			}
		}catch(ConfigurationException e){
			logger.debug(e.getLocalizedMessage());
		}
	}
	/**
	 * Returns null when the file is absent. A read or parse failure propagates to the caller.
	 */
	public JSONObject getPropertiesJson()throws Exception{
		JSONObject propertiesJson = null;
		String file = baseDir + File.separator  +
				STRINGS[62] + File.separator +
				STRINGS[64] + File.separator +
				STRINGS[63];
		if(new File(file).exists()){
				propertiesJson = new JSONObject(FileUtil.readFileAsString(file));
		}
		return propertiesJson;
	}
	
	
	/**
	 * Overwrites the file with the object's compact serialization.
	 */
	public void SavePropertiesJson(JSONObject propertiesJson)throws Exception{

		String propertiesJsonFilePath = baseDir + File.separator + STRINGS[85] + File.separator + STRINGS[83] + 
				File.separator + STRINGS[84];
		FileUtil.writeStringToFile(propertiesJsonFilePath, propertiesJson.toString(),true);
	}
	
	
	/**
	 * Makes two independent passes, each over one JSON file. Each pass walks two levels of nested
	 * objects and rewrites one URL field to prefix + baseURL + suffix. For example, a baseURL of
	 * "abc" gives STRINGS[24] + "abc" + STRINGS[18] in the first pass. A pass is skipped entirely
	 * when its file is absent.
	 */
	public void updateHelperServices(String baseURL)throws Exception{
		String file = baseDir + File.separator + STRINGS[33] + File.separator +
			STRINGS[14] +  File.separator +
			STRINGS[22];
		
		if(new File(file).exists()){
				JSONObject administration = new JSONObject(FileUtil.readFileAsString(file));
			if(administration.has(STRINGS[29])){
				JSONObject admin = administration.getJSONObject(STRINGS[17]);
				if(admin != null && admin.has(STRINGS[23])){
					JSONObject geoCodeTools = admin.getJSONObject(STRINGS[39]);
					if(geoCodeTools != null){
						String geoCodeToolsSuffix = STRINGS[18];
						String geoCodeToolsUrl = geoCodeTools.getString(STRINGS[21]);
						// A URL that does not end with the expected suffix is left unchanged, and
						// the file is not rewritten. Only a null URL or one ending with the suffix
						// is replaced.
						if(geoCodeToolsUrl == null || geoCodeToolsUrl.endsWith(geoCodeToolsSuffix)){
							String updated = STRINGS[24]+baseURL+geoCodeToolsSuffix;
							geoCodeTools.put(STRINGS[27], updated);
							// The modified inner objects are put back into their parents before
							// the whole document is serialized and written over the file.
							admin.put(STRINGS[34], geoCodeTools);
							administration.put(STRINGS[19], admin);
							FileUtil.writeStringToFile(file, administration.toString(),true);
						}
					}
				}
			}
		}
		
		// The path includes a value read from AdminProperties, so which file this pass touches
		// depends on that runtime setting.
		String siteJsonFileName = baseDir + File.separator + STRINGS[37] + File.separator +
			STRINGS[25] + File.separator + AdminProperties.get(STRINGS[35]) + File.separator +
			STRINGS[26];
		
		if(new File(siteJsonFileName).exists()){
			
			JSONObject search = new JSONObject(FileUtil.readFileAsString(siteJsonFileName));
			if(search.has(STRINGS[31])){
				
				JSONObject searchJson = search.getJSONObject(STRINGS[28]);
				
				if(searchJson != null && searchJson.has(STRINGS[38])){
					
					JSONObject portalSearchServiceJson = searchJson.getJSONObject(STRINGS[15]);
					
					if(portalSearchServiceJson != null){
						
						String portalSearchServiceUrlSuffix = STRINGS[16];
						String portalSearchServiceUrl = portalSearchServiceJson.getString(STRINGS[20]);
						
						if(portalSearchServiceUrl == null || portalSearchServiceUrl.endsWith(portalSearchServiceUrlSuffix)){
							
							String updated = STRINGS[36]+baseURL+portalSearchServiceUrlSuffix;
							portalSearchServiceJson.put(STRINGS[32], updated);
							searchJson.put(STRINGS[30], portalSearchServiceJson);
							search.put(STRINGS[40], searchJson);
							FileUtil.writeStringToFile(siteJsonFileName, search.toString(), true);
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Reads a list of relative paths from the template dir and maps each content file to its
	 * counterpart in the tokenized-files directory. It then splits the files across a thread pool
	 * for URL rewriting and, when a site is configured, reindexes. A failure while reading the
	 * list propagates, because that step sits outside the try.
	 */
	public void updateItemUrls(String configuredPortalBaseURL, Map<String, String> existingPortalChecksums)throws Exception{
		
		Map<String, String> fileNameKeyShaValuePairs = new HashMap<String, String>();
		BufferedReader br = new BufferedReader(new FileReader(PathFinder.getTemplateDir() + File.separator + STRINGS[61]));
        String line;
        while ((line = br.readLine()) != null){
            String relativePath = line.replace("",File.separator);
            // The map is a HashMap, so duplicate lines collapse into one entry, and iteration
            // order, and with it chunk membership, is unspecified.
            fileNameKeyShaValuePairs.put(baseDir + relativePath, PathFinder.getTokenizedFilesDir(false) + File.separator + relativePath);
        }
        br.close();
		
		ExecutorService executorSvc = Executors.newFixedThreadPool(threadCount);
		CompletionService<Void> completionService = new ExecutorCompletionService<Void>(executorSvc);
		try {
			List<String> fileNames = new ArrayList<String>(fileNameKeyShaValuePairs.keySet());
			// Ceiling division: with 23 files and 10 threads, 23/10 = 2 remainder 3, so each chunk
			// holds 3. Chunks start at 0, 3, …, 21; the last is clamped to [21,23), and i = 8
			// breaks because 24 >= 23, giving 8 tasks. With zero files the loop breaks at i = 0
			// and nothing is submitted.
			int fileCountEach =   fileNames.size() / threadCount;
			int fileCountRemaining = fileNames.size() % threadCount;
			int from, to;
			int submittedCount = 0;
			if(fileCountRemaining > 0)	fileCountEach++;
			for (int i = 0; i < threadCount; i++) {
				from = i * fileCountEach;
				to = (i+1) * fileCountEach;
				if (from >= fileNames.size()) break;
				if (to > fileNames.size() || (i+1) == threadCount) to = fileNames.size();
				completionService.submit(new URLUpdaterCallable(fileNames.subList(from, to), fileNameKeyShaValuePairs, existingPortalChecksums, logger));
				submittedCount++;
			}

			// Waits for exactly the number of tasks submitted. get() surfaces a failure in any
			// chunk.
			for (int i=0;i<submittedCount;++i) {
				completionService.take().get();
			}
			// Reindexing runs only after every chunk has finished.
			if(SiteManager.getInstance().isSiteConfigured()) {
				reindexItems();
			}
		}catch (Exception e) {
			logger.debug(e);
			logger.log(Level.WARNING, AdminLogCode.ERROR_AT_CHECK_UPDATE_URL, new String[]{e.getLocalizedMessage()});
		} finally {
			executorSvc.shutdown();
		}
	}

	/**
	 * Calls reindex in file mode with a null resolved path and the template input file. It is
	 * skipped when that file does not exist, and PortalException propagates unchanged.
	 */
	private void reindexItems(){
		
	    File inputFile =  new File(PathFinder.getTemplateDir() + File.separator + STRINGS[41]);
		String resolvedInputPath = null;
		SiteManager siteMgr = SiteManager.getInstance();
		try{
			if(inputFile.exists()){
				siteMgr.getSystemManager().reindex(IndexOptions.FILE_MODE, resolvedInputPath, inputFile.toString(), false);
			}
		}catch(PortalException e){
			throw e;
		}
	}

	
	/**
	 * The checks run in order: not empty, exists, writable, then contains a required subfolder
	 * that is a directory. The first check that fails throws its own log code. A null baseDir
	 * fails at isEmpty with NullPointerException.
	 */
	public void validateSharedContent() throws Exception {
		try {
			if (baseDir.isEmpty()) throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_EMPTY);
		}catch(Exception e) {throw e;}
		try {
			if (!(new File(baseDir).exists())) throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_NOT_EXISTS);
		}catch(Exception e) {throw e;}
		try {
			if (!FileUtil.canWrite(baseDir)) throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_WRITE_ACCESS);
		}catch(Exception e) {throw e;}
		String itemsFolder = baseDir + File.separator + STRINGS[89];
		try {
			if (!(new File(itemsFolder).exists()) || !(new File(itemsFolder).isDirectory())) throw new PortalException(AdminLogCode.SHARED_CONTENT_FOLDER_HAS_NO_ITEMS_FOLDER);
		}catch(Exception e) {throw e;}
	}

	
	/**
	 * When the product config file exists, it is passed to ConfigUtil together with the canonical
	 * parent of baseDir. getParentFile is null for a path with no parent, such as a relative
	 * "content", and that case throws before any update.
	 */
	public void updateProductConfiguration()throws Exception {
		InputStream in = null;
		File productConfigFile = new File(PathFinder.getConfigDir() + File.separatorChar + STRINGS[3]);
		try {
			if(productConfigFile.exists()){
				in = new FileInputStream(productConfigFile);
				File parentDir = new File(baseDir).getParentFile();
				if (parentDir == null)	
					throw new PortalException(STRINGS[4] + baseDir);
				
				ConfigUtil.updateProductConfiguration(in, productConfigFile.getCanonicalPath(), STRINGS[5], parentDir.getCanonicalPath());		

			}
		}finally {
			// The stream is closed on every path, and errors from close are ignored so they cannot
			// hide an earlier exception.
			try {
				if (in != null) in.close();
			}catch(Exception ex) {}
		}
	}

	
	/**
	 * Returns false when validateSharedContent throws or when baseDir is an empty directory,
	 * logging SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE. Otherwise it returns true.
	 */
	public boolean validateContentStore() {
		boolean valid = true;
		File f = new File(baseDir);
		try {
			validateSharedContent();
		} catch (Exception e) {
			Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
			logger.log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE, new String[0]);
			valid = false;
		}
		try {
			if (f.isDirectory() && f.list().length==0) {
				valid = false;
			}
		}catch (Exception e) {
			throw e;
		}
		try {
			if (!valid) {
				Logger logger = LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());
				logger.log(Level.SEVERE, AdminLogCode.SITE_INITIALIZED_BUT_CONTENT_NOT_ACCESSIBLE, new String[0]);
			}
		}catch (Exception e) {
			throw e;
		}
		return valid;
	}
	
	/**
	 * Same file-binding rule as saveNodesProperties, using its own fixed path. A
	 * ConfigurationException is only logged at debug.
	 */
	public void savePortalHAConfigProperties(EnhancedProperties props){
		try{
			if(props.getFile() != null){
				props.save();
			}else{
				String file = baseDir + File.separator +
						STRINGS[2] + File.separator +
						STRINGS[0] + File.separator +
						STRINGS[1];
				props.setFile(new File(file));
				props.save();
			}
		}catch(ConfigurationException e){
			logger.debug(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Returns null when the file is absent or any exception occurs while loading it.
	 */
	public EnhancedProperties getPortalHAConfigProperties(){
		try{
			String file = baseDir + File.separator  +
					STRINGS[126] + File.separator +
					STRINGS[124] + File.separator +
					STRINGS[125];
			EnhancedProperties properties = null;
			if(new File(file).exists()){
				properties = new EnhancedProperties(file);
			}
			return properties;			
		}catch(Exception e){
			logger.debug(e.getLocalizedMessage());
			return null;
		}
	}
	/**
	 * Returns null when the file is absent or unreadable. Failures are logged at debug and not
	 * thrown.
	 */
	public JSONObject getSiteKeyJson() {
		JSONObject siteKeyJson = null;
		try {
			String siteKeyFilePath = baseDir + File.separator + STRINGS[66];
			if(!new File(siteKeyFilePath).exists()) return siteKeyJson;
			siteKeyJson = new JSONObject(FileUtil.readFileAsString(siteKeyFilePath));
		} catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(STRINGS[65] + e.getLocalizedMessage());
		}
		return siteKeyJson;
	}
	
	/**
	 * Overwrites the file with siteConfig.toString(). Failures are logged at debug and rethrown
	 * wrapped in PortalException.
	 */
	public void storeSiteKeyToContent(SiteConfig siteConfig) {
		try {
			String siteKeyFilePath = baseDir + File.separator + STRINGS[68];
			FileUtil.writeStringToFile(siteKeyFilePath, siteConfig.toString(), true);
		} catch (Exception e) {
			LoggerFactory.getPortalAdminLogger(PathLocator.getDefaultLogHomeDir(), PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir()).debug(STRINGS[67] + e.getLocalizedMessage());
			throw new PortalException(e);
		}
	}
	
	@Override
	public void exportContentStore(ContentStore destContentStore, String exportBackupPath, List<String> itemIDsForContent) throws Exception{
		try {
			if (!(destContentStore instanceof FileSystemContentStore)) throw new Exception(STRINGS[46]);
		}catch(Exception e) {
			throw e;
		}
		Set<Path> dirPathsToSkip = new HashSet<Path>();
		FileSystemContentStore destFileStore = (FileSystemContentStore)destContentStore;
		dirPathsToSkip.add(Paths.get(baseDir + File.separator + STRINGS[50] + File.separator + STRINGS[51]));
		dirPathsToSkip.add(Paths.get(baseDir + File.separator + STRINGS[53] + File.separator + STRINGS[48]));
		dirPathsToSkip.add(Paths.get(baseDir + File.separator + STRINGS[54] + File.separator + STRINGS[52]));

		String siteIndexerFilePath = baseDir + File.separator + STRINGS[47] + File.separator + STRINGS[49];
		if(new File(siteIndexerFilePath).exists())	dirPathsToSkip.add(Paths.get(siteIndexerFilePath));
		for(String itemID:itemIDsForContent){
			dirPathsToSkip.add(Paths.get(baseDir + File.separator + STRINGS[55] + File.separator + itemID));
		}
		ConfigUtil.copyDir(baseDir, destFileStore.baseDir, true, dirPathsToSkip, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
		ConfigUtil.validateContentDir(destFileStore.baseDir);
	}

	/**
	 * In FULL mode the existing directory is renamed to baseDir followed by the current
	 * millisecond count, so the import writes into a fresh directory. A rename failure is logged
	 * at debug and otherwise ignored.
	 */
	public void preImportConfiguration(String backupPath, String objectStore, BackupRestoreMode restoreMode, String passedInContentStoreJson) throws ImportSiteException {
		if (restoreMode == BackupRestoreMode.FULL) {
			try {	FileUtil.renameTo(baseDir, baseDir + System.currentTimeMillis());	}
			catch (Exception ex) { logger.log(Level.DEBUG, AdminLogCode.RENAME_DIR_FAILED.params(baseDir), new String[0]); }
		}
	}
	
	/**
	 * The first attempt copies with the exclusion list and validates. If either step fails, the
	 * whole backup is copied again without exclusions and validated once more. Only a second
	 * failure ends in IMPORT_CONTENT_FAILED.
	 */
	public void importContentStore(final String backupPath, String contentStoreJson) {
		try {
			logger.log(Level.INFO, CommonLogCode.NO_CODE, new String[]{STRINGS[77]});
			try {
				ConfigUtil.copyDir(backupPath, baseDir, true, Arrays.asList(BackupRestoreConstants.EXCLUDED_FILES));
				logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, new String[]{STRINGS[78]});
				ConfigUtil.validateContentDir(baseDir);
			}catch(Exception ex) {
				ConfigUtil.copyDir(backupPath, baseDir, true);
				ConfigUtil.validateContentDir(baseDir);
			}
		}
		catch (Exception ex) {
			logger.debug(ex.getLocalizedMessage());
			logger.log(Level.SEVERE, AdminLogCode.IMPORT_CONTENT_FAILED, new String[0]);
			throw new PortalException(AdminLogCode.IMPORT_CONTENT_FAILED.message());
		}
		// Cleanup runs only after a successful copy. A staging subdirectory, if present, is
		// deleted; a failed delete only logs a warning, while exceptions pass through rethrow with
		// their original type.
		try {
			if (baseDir == null || baseDir.isEmpty()) return;
			String stagingDir = baseDir + File.separator + STRINGS[79] + File.separator + STRINGS[81]; 
			if (!new File(stagingDir).exists()) return;
			logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, new String[]{STRINGS[82]});
			if (FileUtil.deleteDir(stagingDir)) {
				logger.log(Level.VERBOSE, CommonLogCode.NO_CODE, new String[]{STRINGS[80]});
			}
			else logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[]{STRINGS[76]});
		}
		catch (Exception ex) {
			// failures while cleaning up propagate unchanged
			throw rethrow(ex);
		}
	}
	
	@Override
	public void setContentStoreJson(JSONObject contentStoreJson) throws Exception {
		this.contentStoreJson = contentStoreJson;
	}
	
	@Override
	public boolean isDirUpdateRequired(String srcContentStoreBackupPath) {
		
		boolean updateRequired = true;
		try {
			String contentStoreJson = ConfigUtil.getContentStoreJson(srcContentStoreBackupPath);
			ContentStore newContentStore = ConfigUtil.validateAndCreateStore(STRINGS[56], contentStoreJson);
			File oldContentDir  = new File(baseDir), newContentDir = new File(((FileSystemContentStore)newContentStore).baseDir);
			try {
				if (FileUtil.isSameDir(oldContentDir, newContentDir)) updateRequired = false;
			}catch(Exception ex) {
				throw ex;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, CommonLogCode.NO_CODE, new String[]{e.getLocalizedMessage()});
		}
		return updateRequired;
	}
	
	
	/**
	 * Creates a staging subdirectory under baseDir if it is missing, validates it, and returns its
	 * path. Any failure is rethrown as a PortalException that carries only the message.
	 */
	public String getDBStagingDir() throws Exception {
		try {
			if (baseDir == null || baseDir.isEmpty()) 
				throw new PortalException(AdminLogCode.DIR_PATH_EMPTY.params(STRINGS[87]).message());
			String stagingDirPath = baseDir + File.separator + STRINGS[86];
			try {
				if (!new File(stagingDirPath).exists()) {
					(new File(stagingDirPath)).mkdir();
				}
			}catch(Exception ex) {
				throw ex;
			}
			ConfigUtil.validateDir(STRINGS[88], stagingDirPath);
			return stagingDirPath;
		}catch (Exception e) {
			throw new PortalException(e.getLocalizedMessage());
		}
	}
	
	@Override
	public String getContent(String filePath) throws Exception{
		String content = null;
		try {
			String contentRoot = baseDir + File.separator + STRINGS[123];
			String absFilePath = contentRoot + File.separator + filePath;
			if (!isWithinDir(new File(contentRoot), new File(absFilePath))) return content;
			if (!new File(absFilePath).exists()) return content;
			content = FileUtil.readFileAsString(absFilePath);
		}catch(Exception e) {
			logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[]{e.getLocalizedMessage()});
		}
		return content;
	}
	
	@Override
	public String backupContentStore(String baseBackupPath, String srcContentStoreJson) throws Exception {
		String backupPath = baseBackupPath + File.separator + STRINGS[116];
		try {
			if (new File(backupPath).exists() && new File(backupPath).list().length!=0) return baseBackupPath;
		}catch(Exception ex) {
			throw ex;
		}
		ConfigUtil.copyDir(baseDir, backupPath, true);
		return baseBackupPath;
	}
	
	@Override
	public JSONObject getUpgradeBackupPropertiesJson(String backupPath) throws Exception{
		String upgradeBackupDir = backupPath + File.separator + STRINGS[110];
		String file = upgradeBackupDir + File.separator + STRINGS[109] + File.separator + STRINGS[112] +  File.separator +
				STRINGS[111];
		JSONObject propertiesJson = null;
		if(new File(file).exists())
			propertiesJson = new JSONObject(FileUtil.readFileAsString(file));
		return propertiesJson;
	}
	
	
	/**
	 * Part of the path comes from AdminProperties. Returns null when the file is absent; parse
	 * errors propagate.
	 */
	public JSONObject getAccountSettings() throws Exception {
		String file = baseDir + File.separator + STRINGS[132] + File.separator + STRINGS[134] +  
				File.separator + AdminProperties.get(STRINGS[133]) + File.separator + STRINGS[135];
		if (new File(file).exists()) return new JSONObject(FileUtil.readFileAsString(file));
		return null;
	}
	
	@Override
	public void SaveAccountSettings(JSONObject accountSettingsJson) throws Exception{
		String accountSettingsJsonFilePath = baseDir + File.separator + STRINGS[45] + File.separator + STRINGS[42] + 
				File.separator + AdminProperties.get(STRINGS[43]) + File.separator + STRINGS[44];
		FileUtil.writeStringToFile(accountSettingsJsonFilePath, accountSettingsJson.toString(),true);
	}
	
	@Override
	public JSONObject getUpgradeBackupAccountSettings(String backupPath) throws Exception{
		String upgradeBackupDir = backupPath + File.separator + STRINGS[10];
		String file = upgradeBackupDir + File.separator + STRINGS[13] + File.separator + STRINGS[9] +  
				File.separator + AdminProperties.get(STRINGS[12]) +  File.separator + STRINGS[11];
		JSONObject builtinAccountSettingJson = null;
		if(new File(file).exists())	{
			builtinAccountSettingJson = new JSONObject(FileUtil.readFileAsString(file));
		}
		return builtinAccountSettingJson;
	}
	@Override
	public void putContent(String filePath, String content) throws Exception {
		try {
			String contentRoot = baseDir + File.separator + STRINGS[7];
			String absFilePath = contentRoot + File.separator + filePath;
			File absFile = new File(absFilePath);
			if (!isWithinDir(new File(contentRoot), absFile)) {
				throw new PortalException("Invalid file path: " + filePath);
			}
			try {
				if (absFile.exists()) {
					if (absFile.isDirectory())  {
						throw new PortalException(STRINGS[8] + filePath + STRINGS[6]);
					}
				}
				else {
					if (!new File(absFile.getParent()).exists()) {
						new File(absFile.getParent()).mkdirs();
					}
				}
			}catch(Exception ex) {
				throw ex;
			}
			FileUtil.writeStringToFile(absFile.getPath(), content, true);
		}catch(Exception e) {
			logger.log(Level.DEBUG, CommonLogCode.NO_CODE, new String[]{e.getLocalizedMessage()});
			throw e;
		}
	}

	@Override
	public JSONObject getContentStoreJson() throws Exception {
		return contentStoreJson;
	}

	/**
	 * This store has no object store, so callers get null.
	 */
	@Override
	public IObjectStore getObjectStore() {
		return null;
	}

	// tells whether the target resolves to a location below the given directory
	private static boolean isWithinDir(File dir, File target) throws IOException {
		String dirPath = dir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops a sibling such as "/a/bc" from matching "/a/b". Because the
		// prefix is longer than the directory path, a target equal to the directory itself is not
		// counted as within it. Canonicalization resolves "." and ".." and symbolic links before
		// the comparison.
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		return targetPath.startsWith(prefix);
	}

	// rethrows any throwable without wrapping it or declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Generic type erasure makes this cast unchecked, so the original throwable is thrown as
		// is. The RuntimeException return type lets callers write throw rethrow(ex), although the
		// method never returns normally.
		throw (T) thrown;
	}
}
