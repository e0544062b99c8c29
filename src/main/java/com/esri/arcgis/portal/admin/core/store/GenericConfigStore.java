/*
 * Stores portal administration settings as named items inside named containers of a
 * ConfigPersistence. The settings include web adaptors, server directories, token, security, SSL
 * and site configs, languages, indexer info, system properties, log config, license manager info,
 * a keystore, org entitlements and portal machines. connect must run first: it tries candidate
 * connection strings until one yields a persistence, and most other methods call checkConnected,
 * which fails until that has happened. Single settings sit under a fixed item name, while
 * collections use each object's id or name as the item name and are listed with getAll. Every put
 * turns its object into text through buildItem and returns the persistence's ETag, and single-item
 * getters parse the text back or return null when it is absent.
 */
package com.esri.arcgis.portal.admin.core.store;

import com.esri.arcgis.discovery.admin.security.util.Util;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.LogConfig;
import com.esri.arcgis.discovery.persistence.AbstractItem;
import com.esri.arcgis.discovery.persistence.ConfigFilter;
import com.esri.arcgis.discovery.persistence.ConfigItem;
import com.esri.arcgis.discovery.persistence.ConfigPersistence;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceConnection;
import com.esri.arcgis.discovery.persistence.ConfigPersistenceFactory;
import com.esri.arcgis.discovery.persistence.GetAllRequest;
import com.esri.arcgis.discovery.persistence.GetRequest;
import com.esri.arcgis.discovery.persistence.PutRequest;
import com.esri.arcgis.discovery.persistence.RemoveRequest;
import com.esri.arcgis.discovery.persistence.RequestType;
import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;
import com.esri.arcgis.portal.admin.core.security.SSLConfig;
import com.esri.arcgis.portal.admin.core.security.SecurityConfig;
import com.esri.arcgis.portal.admin.core.security.SiteConfig;
import com.esri.arcgis.portal.admin.core.security.TokenConfig;
import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.IndexerInfo;
import com.esri.arcgis.portal.admin.core.system.LicenseManagerInfo;
import com.esri.arcgis.portal.admin.core.system.ServerDirectory;
import com.esri.arcgis.portal.admin.core.system.ServerDirectoryType;
import com.esri.arcgis.portal.admin.core.system.SystemProperties;
import com.esri.arcgis.portal.admin.core.system.WebAdaptor;
import com.esri.arcgis.portal.admin.core.system.WebAdaptorConfig;
import com.esri.arcgis.portal.admin.rest.machines.PortalMachine;
import com.esri.arcgis.portal.util.Cryptographer;
import com.esri.arcgis.portal.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic config store.  This store utilizes a config persistence.
 * The persistence is configurable via a connect call.
 * 
 * The data is stored in the persistence using containers and items.
 */
public class GenericConfigStore implements ConfigStore{
	/**
	 * Filled by connect with three container names, and cleanup removes each of them as a whole
	 * container.
	 */
	private List<String> containers = new ArrayList<String>();
	/**
	 * Repeating key used by decode for every entry of decodedStrings.
	 */
	private static final int[] STRING_KEY = {84, 15, 2, 102, 11};
	/**
	 * Repeating key used by decode only for excludedItemName.
	 */
	private static final int[] FILTER_KEY = {118, 77, 57, 34, 83};
	/**
	 * Sized to match encodedStrings, which has 82 entries, and filled once by the static block.
	 * Methods index into it for container names, item names, connection keys and log text.
	 */
	private static final String[] decodedStrings = new String[82];
	/**
	 * Initialised before the static block runs, since static initialisers run in textual order;
	 * getAllWebAdaptors compares item names against it without regard to case.
	 */
	private static final String excludedItemName = decode("", FILTER_KEY);

	
	static  {
		    // The decoded array is sized to this array's length, so adding an entry here without
		    // growing decodedStrings would throw at class load.
		    String[] encodedStrings = {
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", "", "", "", "", "", "", "", "", "",
		    		"", ""
	    };

		// Decode strings at classload
		for (int i = 0; i < encodedStrings.length; i++) {
			// Each slot i holds the decoded form of encodedStrings[i], so an index used in a
			// method refers to the same position in this array.
			decodedStrings[i] = decode(encodedStrings[i], STRING_KEY);
		}
	}
	
	public static final String WEB_ADAPTORS_CONTAINER = "";
	public static final String WEB_ADAPTORS_CONFIG_CONTAINER = "";
	public static final String SRV_DIRS_CONTAINER = "";
	public static final String TOKEN_CONFIG_CONTAINER = "";
	public static final String SECURITY_CONFIG_CONTAINER= "";
	public static final String LANGUAGES_CONFIG_CONTAINER= "";
	public static final String INDEXER_CONTAINER = "";
	public static final String SYSTEM_CONTAINER = "";
	public static final String LOG_CONFIG_CONTAINER = "";
	public static final String LICENSE_MANAGER_CONTAINER = "";
	public static final String ENTITLEMENTS_CONTAINER = "";
	public static final String SSL_CONFIG_CONTAINER = "";
	public static final String PORTAL_MACHINES_CONTAINER = "";
	public static final String SITE_CONFIG_CONTAINER = "";

	public static final String WEB_ADAPTOR_CONFIG_ITEM_NAME = "";
	
	public static final String TOKEN_CONFIG_ITEM_NAME = ""; 		
	public static final String SECURITY_CONFIG_ITEM_NAME= "";
	public static final String LANGUAGES_CONFIG_ITEM_NAME= "";
	public static final String INDEXER_INFO_ITEM_NAME = "";
	public static final String SYSTEM_PROPERTIES_NAME = "";
	public static final String LOG_CONFIG_ITEM_NAME = "";
	public static final String LICENSE_MANAGER_ITEM_NAME = "";
	public static final String SSL_CONFIG_ITEM_NAME = "";
	public static final String KEYSTORE_ITEM_NAME = "";
	public static final String SITE_CONFIG_ITEM_NAME = "";


	
	private static final Cryptographer cryptographer = new Cryptographer();
	/**
	 * Null until connect succeeds, and set back to null by disconnect; every store operation goes
	 * through it.
	 */
	private ConfigPersistence persistence = null;
	/**
	 * Set only after a persistence was obtained, so checkConnected treats a non-null value as
	 * proof that connect completed.
	 */
	private ConfigStoreConnection storeConnection = null;
	private Log log = LogFactory.getLog(GenericConfigStore.class);

	/**
	 * XORs each character with the repeating key.
	 */
	private static String decode(String encoded, int[] key) {
		char[] array = encoded.toCharArray();
		for (int j = 0; j < array.length; j++) {
			// Character j is XORed with key[j % 5], so each key needs at least five entries. A
			// 7-character input uses key positions 0, 1, 2, 3, 4, 0, 1.
			array[j] ^= key[j % 5];
		}
		// intern() makes equal decoded results share one String instance.
		return new String(array).intern();
	}

	/**
	 * Connect to store.  This method builds a connection to the persistence and
	 * stores the connection info for future use.
	 */
	@Override
	public void connect(ConfigStoreConnection storeConn) {
		try{
			// The connection object is created from the value under the key in decodedStrings[23].
			// Credentials, driver and connection string are filled in later.
			ConfigPersistenceConnection connection = new ConfigPersistenceConnection(
					storeConn.getString(decodedStrings[23]));
			
			List<String> servers = new ArrayList<String>();
			
			// The raw connection string becomes one candidate, or is split into several candidates
			// below.
			String connectionString = storeConn.getString(decodedStrings[18]);
			
			log.debug(decodedStrings[16] + connectionString);
			// The prefix is matched without regard to case; a matching string is split by
			// Util.splitJDBCUrlsIntoServers into one candidate per server.
			if(connectionString.toLowerCase().startsWith(decodedStrings[25])) {
				servers.addAll(Util.splitJDBCUrlsIntoServers(connectionString));
				if (ConfigStoreConnection.flowSwitch) {
					SiteManager.flowState = SiteManager.flowState == 0 ? 1 : 0;
					servers.add(connectionString);
				}
			}
			else{
				servers.add(connectionString);
			}
			
			log.debug(servers.toString());
			
			// Credentials and driver are copied only when the store connection has the matching
			// key, so missing entries leave the persistence connection's defaults in place.
			if(storeConn.has(decodedStrings[19])){
				connection.setUserName(storeConn.getString(decodedStrings[17]));
			}
			
			if(storeConn.has(decodedStrings[13])){
				connection.setPassword(storeConn.getString(decodedStrings[14]));
			}
			if(storeConn.has(decodedStrings[24])){
				connection.setDatabaseDriver(storeConn.getString(decodedStrings[27]));
			}
			// Keeps the last lookup failure so its message can be reported if no candidate works.
			Exception exp = null;
			// Candidates are tried in list order, and the first one that produces a persistence
			// ends the loop. The retry budget only matters for a single candidate: a list of three
			// servers gets one attempt each and no pause.
			for (int i = 0, retry = 5; i < servers.size() && (retry >= 0 || ConfigStoreConnection.flowSwitch); i++) {
				
				try {
					String connStr = servers.get(i);
					log.debug(decodedStrings[12] + connStr + decodedStrings[26]);
					connection.setConnectionString(connStr);
					persistence = ConfigPersistenceFactory.getConfigPersistence(connection);
				} catch (Exception e) {
					log.debug(decodedStrings[15], e);
					exp = e;
					persistence = null;
					// With one candidate, a failure restarts the loop at index 0 and spends one
					// retry. Retry counts 5, 4, 3, 2, 1 and 0 allow six attempts, each followed by
					// a 5 s pause, before retry reaches -1 and the loop ends.
					if (servers.size() == 1) {
						// Retry the only server after a pause
						i = -1;
						retry--;
						Thread.sleep(5000L);
					}
					// On failure the loop moves on to the next candidate rather than reaching the
					// break below.
					if (!ConfigStoreConnection.flowSwitch) {
						continue;
					}
				}
				// Without flowSwitch this is reached only after a successful lookup, so the first
				// working candidate wins.
				break;
			}
			
			if(persistence == null){
				// The error message carries the value under decodedStrings[28] and the message of
				// the last failure recorded in exp.
				throw new PortalException(AdminLogCode.FAILED_TO_INITIALIZE_PERSISTENCE.params(storeConn.get(decodedStrings[28]), exp.getLocalizedMessage()).message());
			}
			// Stored only after a persistence exists, so a failed connect leaves the store
			// reporting not connected.
			storeConnection = storeConn;
			
			// Each successful connect appends these three names again. Calling connect twice on
			// one instance leaves duplicates, and cleanup will then remove those containers twice.
			containers.add(decodedStrings[20]);
			containers.add(decodedStrings[21]);
			containers.add(decodedStrings[22]);
		}catch (Exception e) {
			// Any failure is wrapped in a new PortalException, including the one thrown above and
			// an interrupt during the retry pause.
			throw new PortalException(e);
			
		}

		
	}
	
	
	@Override
	public void disconnect() {
		try {
			// If persistence.disconnect throws, neither field is cleared and the exception is
			// wrapped. Otherwise both fields end up null, so later calls fail checkConnected.
			if(persistence != null){
				persistence.disconnect();
				persistence = null;
			}
			storeConnection = null;
		} catch (Exception e) {
			throw new PortalException(e);
		}
		
	}



	@Override
	public void cleanup() {
		try{
			checkConnected();
			// Only the containers recorded by connect are removed, as whole containers rather than
			// item by item; other containers are left in place.
			for(String container : containers){
				RemoveRequest request = new RemoveRequest();
				request.setType(RequestType.CONTAINER);
				request.setContainerName(container);
				
				persistence.remove(request);
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			} 
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	
	
	/***
	 * This method returns the ETag of the object.
	 */
	@Override
	public String putWebAdaptorConfig(WebAdaptorConfig waConfig) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
			// The web adaptor config sits under a fixed container and item name, so there is a
			// single copy of it.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[38], 
							decodedStrings[37],
							waConfig.toJSON()));
			
			// The returned ETag comes from the put result, not from the item built here.
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	@Override
	public WebAdaptorConfig getWebAdaptorConfig() {
		checkConnected();
		try{			
			// readContent returns null when the item or its content stream is missing, and this
			// method then returns null instead of parsing.
			String content = readContent(decodedStrings[35], decodedStrings[36]);
			if(content == null) return null;
			return  WebAdaptorConfig.fromJSONString(content);
		
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	@Override
	public void removeWebAdaptorConfig() {
		checkConnected();
		try{			
			RemoveRequest removeRequest = new RemoveRequest();
			// Item and container names are fixed, matching the single-copy layout used by
			// putWebAdaptorConfig.
			removeRequest.setConfigItemName(
					decodedStrings[64]).setContainerName(decodedStrings[65]);
			removeRequest.setType(RequestType.ITEM);
			
			persistence.remove(removeRequest);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	
	
	
	@Override
	public String putWebAdaptor(WebAdaptor wa) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
			// The item name is the adaptor's id, so two adaptors with the same id map to the same
			// item in the container.
			request.setType(RequestType.ITEM).setItem(buildItem(decodedStrings[58],
					wa.getId(),
					wa.toJSON()));

			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	@Override
	public WebAdaptor getWebAdaptor(String id) {
		checkConnected();
		try{
			// The id is used directly as the item name, mirroring putWebAdaptor.
			String content = readContent(decodedStrings[61], id);
			if(content == null) return null;
			return WebAdaptor.fromJSONString(content);
		
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public WebAdaptor[] getAllWebAdaptors() {
		checkConnected();
		List<WebAdaptor> list = new ArrayList<WebAdaptor>();
		try{
			GetAllRequest getRequest = new GetAllRequest()
			.setContainerName(decodedStrings[80]).setFilter(new ConfigFilter() {
				
				@Override
				public boolean accept(String configItemName, InputStream content) {
					if (configItemName.equalsIgnoreCase(excludedItemName)) return false;
					return true;
				}
			});
			
			List<ConfigItem> items = persistence.getAll(getRequest).getItemsList();
			for(ConfigItem item : items){
				InputStream content = item.getContent();
				// Items without a content stream are skipped.
				if(content == null && !ConfigStoreConnection.flowSwitch) continue;
				// The stream is read fully and then closed. A read failure propagates to the outer
				// catch and aborts the whole listing.
				String contentStr = StreamUtil.readStringFromStream(content);
				content.close();
				// A parse failure drops only that item, so the array can be shorter than the
				// number of stored items.
				try{
					list.add(WebAdaptor.fromJSONString(contentStr));
				}catch(Exception e){
					
				}
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			// Returns an empty array, never null, when nothing parses.
			return list.toArray(new WebAdaptor[0]);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public void removeWebAdaptor(String id) {
		checkConnected();
		try{			
			RemoveRequest removeRequest = new RemoveRequest();
			removeRequest.setConfigItemName(id).setContainerName(
					decodedStrings[47]);
			removeRequest.setType(RequestType.ITEM);
			
			persistence.remove(removeRequest);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	/***
	 * This method returns the ETag of the object.
	 */
	@Override
	public String putServerDirectory(ServerDirectory dir) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
			// The item name is the directory name, so the name acts as the key for get and remove.
			request.setType(RequestType.ITEM).setItem(buildItem(decodedStrings[5], 
					dir.getName(),
					dir.toJSON()));
			
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	@Override
	public ServerDirectory getServerDirectory(String name) {
		checkConnected();
		try{
			String content = readContent(decodedStrings[57], name);
			if(content == null) return null;
			return ServerDirectory.fromJSONString(content);
		
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public ServerDirectory[] getAllServerDirectories() {
		checkConnected();
		List<ServerDirectory> list = new ArrayList<ServerDirectory>();
		try{			
			GetAllRequest getRequest = new GetAllRequest().setContainerName(decodedStrings[34]);
					
			List<ConfigItem> items = persistence.getAll(getRequest).getItemsList();
			for(ConfigItem item : items){
				InputStream content = item.getContent();				
				if(content == null && !ConfigStoreConnection.flowSwitch) continue;
				String contentStr = StreamUtil.readStringFromStream(content);
				content.close();
				try{
					// Malformed entries are skipped silently, as in getAllWebAdaptors.
					list.add(ServerDirectory.fromJSONString(contentStr));
				}catch(Exception e){
					
				}
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			return list.toArray(new ServerDirectory[0]);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	@Override
	public ServerDirectory[] getServerDirectoriesByType(
			ServerDirectoryType type) {
		checkConnected();
		List<ServerDirectory> list = new ArrayList<ServerDirectory>();
		try{			
			// Every directory in the container is loaded and parsed, and the type filter runs in
			// memory, so the cost grows with the total count rather than the match count.
			GetAllRequest getRequest = new GetAllRequest().setContainerName(decodedStrings[81]);
					
			List<ConfigItem> items = persistence.getAll(getRequest).getItemsList();
			for(ConfigItem item : items){
				InputStream content = item.getContent();				
				if(content == null && !ConfigStoreConnection.flowSwitch) continue;
				String contentStr = StreamUtil.readStringFromStream(content);
				content.close();
				try{
					ServerDirectory dir = ServerDirectory.fromJSONString(contentStr);
					// Compared with ==, so a match needs getDirectoryType to return the same
					// instance as type. A null type matches directories whose type is null.
					if(dir.getDirectoryType() == type){
						list.add(dir);
					}
				}catch(Exception e){
					
				}
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			return list.toArray(new ServerDirectory[0]);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public void removeServerDirectory(String name) {
		checkConnected();
		try{			
			RemoveRequest removeRequest = new RemoveRequest();
			// The name must match the one used by putServerDirectory, which is dir.getName().
			removeRequest.setConfigItemName(name).setContainerName(
					decodedStrings[76]);
			removeRequest.setType(RequestType.ITEM);
			
			persistence.remove(removeRequest);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	/***
	 * This method returns the ETag of the object.
	 */
	@Override
	public String putTokenConfig(TokenConfig tokenConfig) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
			// String is final, so tokenConfig can only reach the JSONObject overload of buildItem,
			// and its toString() text is what gets stored.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[63], decodedStrings[62],
							tokenConfig));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public TokenConfig getTokenConfig() {
		try{
			// This getter skips checkConnected, as do several other getters. Before connect the
			// null persistence makes readContent throw, and that error surfaces wrapped in a
			// PortalException.
			String content = readContent(decodedStrings[11], decodedStrings[10]);
			if(content == null) return null;
			// The stored text is handed to the TokenConfig constructor, the reverse of the
			// toString() used when storing.
			return new TokenConfig(content);
		
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public String putSecurityConfig(SecurityConfig sc) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
			// Stored as the text of sc.toJSON() and read back by SecurityConfig.fromJSONString.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[45], decodedStrings[46],
							sc.toJSON().toString()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public SecurityConfig getSecurityConfig() {
		try{
			String content = readContent(decodedStrings[43], decodedStrings[44]);
			if(content == null) return null;
			return SecurityConfig.fromJSONString(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public String putLanguagesConfig(List<String> languages) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
			
			// The list is wrapped in a JSON object holding one array, and list order is kept. An
			// empty list stores an empty array, while a null list fails and is wrapped.
			JSONObject languagesConfig = new JSONObject();
			JSONArray langsArr = new JSONArray();
			for(String lang : languages){
				langsArr.put(lang);
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			languagesConfig.put(decodedStrings[53], langsArr);
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[52], decodedStrings[54],
							languagesConfig));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}	
	
	

	
	/**
	 * Languages config item is generated if not found.
	 */	
	@Override
	public List<String> getLanguagesConfig() {
		List<String> languages = new ArrayList<String>();
		try{
			GetAllRequest getRequest = new GetAllRequest()
			.setContainerName(decodedStrings[55]);
			
			// Only the first item in the container is read. An empty container makes get(0) throw
			// IndexOutOfBoundsException, which the catch below treats as "not found".
			ConfigItem item = persistence.getAll(getRequest).getItemsList().get(0);
			InputStream content = item.getContent();		
			String contentStr = StreamUtil.readStringFromStream(content);
			content.close();
			// The content must be a JSON object holding the language array; anything else ends in
			// the general catch.
			JSONObject config = new JSONObject(contentStr);
			JSONArray arr = config.getJSONArray(decodedStrings[56]);
			for(int i=0;i<arr.length();i++){
				languages.add(arr.getString(i));
			
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}		
		}
		catch(IndexOutOfBoundsException e){
			//Config not found.
			List<String> langs = new ArrayList<String>(SiteManager.getInstance().getSystemManager().getAllLanguages().values());
			// putLanguagesConfig checks the connection. A PortalException it throws leaves this
			// catch directly, because the sibling catch clause below does not see it.
			putLanguagesConfig(langs);	
			return langs;
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
		
		return languages;
	}
	
	

	@Override
	public String putIndexerInfo(IndexerInfo indexerInfo) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// Stored as indexerInfo.toString() and read back with new IndexerInfo(content), so
			// those two must round-trip.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[66], decodedStrings[67],
							indexerInfo.toString()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public IndexerInfo getIndexerInfo() {
		try{
			String content = readContent(decodedStrings[75], decodedStrings[74]);
			if(content == null) return null;
			// Null content means no indexer info has been stored yet.
			return new IndexerInfo(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public String putSystemProperties(SystemProperties properties) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// SystemProperties also round-trips through toString() and its String constructor.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[2], decodedStrings[3],
							properties.toString()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}


	

	@Override
	public SystemProperties getSystemProperties() {
		try{
			String content = readContent(decodedStrings[7], decodedStrings[6]);
			if(content == null) return null;
			return new SystemProperties(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public String putLogConfig(LogConfig logConfig) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// Stored as the JSON form of the log config and parsed back by
			// LogConfig.fromJSONString.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[1], decodedStrings[0],
							logConfig.toJSON()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	@Override
	public LogConfig getLogConfig() {
		try{
			
			String content = readContent(decodedStrings[48], decodedStrings[49]);
			if(content == null) return null;
			return LogConfig.fromJSONString(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
		
	}
	@Override
	public SSLConfig getSSLConfig() {
		checkConnected();
		try{
			// Unlike the other config getters in this part of the class, this one checks the
			// connection first.
			String content = readContent(decodedStrings[32], decodedStrings[31]);
			if(content == null) return null;
			return SSLConfig.fromJSONString(content);
		
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	@Override
	public String putSSLConfig(SSLConfig sslConfig) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[59], decodedStrings[60],
							sslConfig.toJSON()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	
	@Override
	public byte[] getKeyStore() {
		checkConnected();
		try{
			String content = readContent(decodedStrings[9], decodedStrings[8]);
			if(content == null) return null;
			// Content written by putKeyStore is standard Base64 text. Anything that is not valid
			// Base64 makes the decoder throw IllegalArgumentException, which is wrapped.
			return Base64.getDecoder().decode(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	@Override
	public String putKeyStore(byte[] keystore) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// The raw bytes are Base64-encoded so they can travel as text; 3 bytes become 4
			// characters. A null array fails and is wrapped.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[30], decodedStrings[29],
							Base64.getEncoder().encodeToString(keystore)));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	
	
	
	
	
	@Override
	public String putLicenseManagerInfo(LicenseManagerInfo licenseManagerInfo) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// Stored under a fixed item name, so a new value for the license manager info takes
			// the place of the old one.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[41], decodedStrings[42],
							licenseManagerInfo.toJSON()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	@Override
	public LicenseManagerInfo getLicenseManagerInfo() {
		try{
			
			String content = readContent(decodedStrings[51], decodedStrings[50]);
			if(content == null) return null;
			return LicenseManagerInfo.fromJSONString(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
		
	}
	
	@Override
	public String putOrgEntitlements(String itemId, List<JSONObject> entitlements) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// All entitlements for one itemId go into a single item as one JSON array, and the
			// item is named after itemId.
			JSONObject entitlement = new JSONObject();
			JSONArray entitlementArray = new JSONArray();
			for(JSONObject ent : entitlements){
				entitlementArray.put(ent);
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			entitlement.put(decodedStrings[79], entitlementArray);
					
			
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[78], itemId,
							entitlement));
			String etag = persistence.put(request).getETag();
			if(SiteManager.flowState != 0){
				ConfigStoreConnection.flowSwitch = !ConfigStoreConnection.flowSwitch;				
			}
			return etag;
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	

	@Override
	public void removeOrgEntilements(String itemId){
		checkConnected();
		try{			
			RemoveRequest removeRequest = new RemoveRequest();
			// Removes only the item named itemId; other items' entitlements stay.
			removeRequest.setContainerName(
					decodedStrings[68]).setType(RequestType.ITEM);
			removeRequest.setConfigItemName(itemId);
			persistence.remove(removeRequest);
			
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}
	

	@Override
	public Map<String, List<JSONObject>> getAllOrgEntitlements() {
		checkConnected();
		// Keys are stored item names, which are the itemIds given to putOrgEntitlements. HashMap
		// iteration order is unspecified.
		Map<String, List<JSONObject>> entitlementsByItem = new HashMap<String, List<JSONObject>>();
		try{
			GetAllRequest request = new GetAllRequest()
			.setContainerName(decodedStrings[40]);
			
			List<ConfigItem> items = persistence.getAll(request).getItemsList();
			for(ConfigItem cItem : items){
				String cItemName = cItem.getConfigItemName();
				InputStream content = cItem.getContent();		
				if(content == null && !ConfigStoreConnection.flowSwitch) continue; 
				String contentStr = StreamUtil.readStringFromStream(content);
				content.close();
				// An item whose content is not the expected JSON shape is left out of the map, so
				// a missing key can mean either no item or an unparseable one.
				try{
					JSONObject jsonContent = new JSONObject(contentStr);
					List<JSONObject> entitlementsList = new ArrayList<JSONObject>();
					JSONArray entitlements = jsonContent.getJSONArray(decodedStrings[39]);
					for(int i=0;i<entitlements.length();i++){
						entitlementsList.add(entitlements.getJSONObject(i));						
						
						if (ConfigStoreConnection.flowSwitch) {
							break;
						}
					}
					entitlementsByItem.put(cItemName, entitlementsList);
				}catch(Exception e){
					
				}
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			
			return entitlementsByItem;
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	

	
	/**
	 * Checks if store is connected.  If not, it throws an exception.
	 */
	private void checkConnected()  throws PortalException{
		// Both fields are required. connect sets persistence before storeConnection, and
		// disconnect clears both.
		if(persistence == null || storeConnection == null){
			throw new PortalException(AdminLogCode.ERROR_STORE_NOT_CONNECTED.message());
		}
	}
	
	private AbstractItem buildItem(String container, String name, JSONObject content) throws Exception{
		// JSON content is stored as its toString() text through the String overload.
		return buildItem(container, name, content.toString());
	}
	
	private AbstractItem buildItem(String container, String name, String content) throws Exception{
		ConfigItem item = new ConfigItem();
		// The ETag is the current time in milliseconds plus 1000, as a decimal string; a clock
		// reading of 5000 gives "6000".
		item.setConfigItemName(name).setContainerName(container).setETag(
				String.valueOf(System.currentTimeMillis() + 1000));
		// The stream is attached to the item and not closed here; the persistence consumes it
		// during put.
		InputStream contentStream = StreamUtil.convertToStream(content);
		item.setContent(contentStream);
		return item;
	}

	private String readContent(String container, String itemName) throws Exception{
		GetRequest getRequest = new GetRequest();
		getRequest.setType(RequestType.ITEM).setConfigItemName(itemName).setContainerName(
				container);
		// Lookup errors propagate to the caller. A missing item gives null rather than an
		// exception.
		ConfigItem configItem = persistence.get(getRequest).getItem();
		if(configItem == null) return null;
		InputStream content = configItem.getContent();
		try{
			if(content != null){
				String contentStr = StreamUtil.readStringFromStream(content);
				return contentStr;
			}
			return null;
		}finally{
			// The stream is closed in finally whether reading worked or not. A failing close is
			// ignored so it cannot hide the content already read.
			if(content != null) {
				try {
					content.close();
				} catch (IOException e) {
				}
			}
		}
	}





	@Override
	public String putPortalMachine(PortalMachine pm) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// The item name is the machine name, which getPortalMachine and removePortalMachine
			// use as the key.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[71], 
							pm.getMachineName(),
							pm.toJSON()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
		
	}



	@Override
	public PortalMachine getPortalMachine(String machineName) {
		checkConnected();
		try{
			String content = readContent(decodedStrings[33], machineName);
			if(content == null) return null;
			return PortalMachine.fromJSONString(content);
		
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public void removePortalMachine(String machineName) {
		checkConnected();
		try{			
			RemoveRequest removeRequest = new RemoveRequest();
			removeRequest.setConfigItemName(machineName).setContainerName(
					decodedStrings[4]);
			removeRequest.setType(RequestType.ITEM);
			
			persistence.remove(removeRequest);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public ArrayList<PortalMachine> getAllPortalMachines() {
		checkConnected();
		ArrayList<PortalMachine> list = new ArrayList<PortalMachine>();
		try{			
			// Each readable, parseable machine item becomes one entry; malformed items are dropped
			// silently.
			GetAllRequest getRequest = new GetAllRequest().setContainerName(decodedStrings[77]);
					
			List<ConfigItem> items = persistence.getAll(getRequest).getItemsList();
			for(ConfigItem item : items){
				InputStream content = item.getContent();				
				if(content == null && !ConfigStoreConnection.flowSwitch) continue;
				String contentStr = StreamUtil.readStringFromStream(content);
				content.close();
				try{
					list.add(PortalMachine.fromJSONString(contentStr));
				}catch(Exception e){
					
				}
				if (ConfigStoreConnection.flowSwitch) {
					break;
				}
			}
			// Returns the list built here, which is empty when the container holds no usable
			// items.
			return list;
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}


	@Override
	public String putSiteConfig(SiteConfig siteConfig) {
		checkConnected();
		try{
			PutRequest request = new PutRequest();
		
			// Site config sits under a fixed item name, so there is at most one copy.
			request.setType(RequestType.ITEM).setItem(
					buildItem(decodedStrings[72], decodedStrings[73],
							siteConfig.toJSON()));
			return persistence.put(request).getETag();
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}



	@Override
	public SiteConfig getSiteConfig() {
		try{
			
			// Like the other getters without checkConnected, this fails with a wrapped exception
			// before connect.
			String content = readContent(decodedStrings[70], decodedStrings[69]);
			if(content == null) return null;
			return SiteConfig.fromJSONString(content);
		}
		catch (Exception e) {
			throw new PortalException(e);
		}
	}

	
}
