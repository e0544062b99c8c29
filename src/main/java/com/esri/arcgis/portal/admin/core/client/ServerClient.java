/*
 * Performs authenticated HTTP calls against a server's REST and admin endpoints: obtaining a
 * token, reading info, security, site-mode and data-item JSON, validating data items and licenses,
 * and posting role, security and property changes. generateToken returns an AccessInfo whose token
 * and referer the other methods send back as a request parameter and a header. Each request method
 * normalizes its URL, appends a suffix from the decoded strings table, sends via HttpClient,
 * parses the body as JSON, checks it with assertResponseSuccess and closes the stream in a finally
 * block. Parameter names, values and suffixes are picked by fixed index from that table, so its
 * entries must keep their positions.
 */
package com.esri.arcgis.portal.admin.core.client;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathLocator;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.arcgis.portal.admin.AdminMessages;
import com.esri.arcgis.portal.admin.core.AccessInfo;
import com.esri.arcgis.portal.admin.core.federation.ServerRole;
import com.esri.arcgis.portal.admin.core.site.BadRequestException;
import com.esri.arcgis.portal.admin.core.util.HttpClient;
import com.esri.commons.web.rest.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerClient {

	public static final String GENERATE_TOKEN_URL = "";
	public static final String REST_INFO_URL = "";
	public static final String REST_SELF_URL = "";
	public static final String ADMIN_INFO_URL = "";
	public static final String ADMIN_SITE_MODE_URL = "";
	public static final String PUBLISHING_TOOL_STATUS_URL = "";
	public static final String SECURITY_CONFIG_URL = "";
	public static final String SECURITY_CONFIG_UPDATE_URL = "";
	public static final String CHANGE_SERVER_ROLE = "";
	public static final String FIND_ITEMS_URL = "";
	public static final String VALIDATE_ITEM_URL = "";
	public static final String LICENSES_URL = "";
	public static final String UPDATE_PORTAL_PROPERTIES = "";

	/**
	 * License codes that validateLicense accepts; a server passes when any one of its reported
	 * codes appears in this list.
	 */
	public static final List<String> HOSTING_SERVER_LICENSES = Arrays.asList(decodeAll("", ""));

	private static final String spareValue = decode("");
	private static final String spareText = decode("");

	private static Logger logger = LoggerFactory.getPortalAdminLogger( PathLocator.getDefaultLogHomeDir(), 
			PathLocator.getEtcDir(false), PathLocator.getDefaultStatsDir());

	// Encoded request parameter names, values and URL suffixes, decoded at class load
	private static final String[] strings = decodeAll(
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "");

	/**
	 * Holds no instance state, so one instance can serve any number of servers; each call builds
	 * its own parameters and headers.
	 */
	public ServerClient() {
	}

	/**
	 * Requests a token with a 60-minute expiration by delegating to the four-argument overload.
	 */
	public AccessInfo generateToken(String url, String user, String password) throws Exception {
		return generateToken(url, user, password, 60L);// default expiration
	}

	/**
	 * Posts the user name, password, referer and expiration to the token endpoint and wraps the
	 * returned token with the referer that was used. The same referer must accompany the token on
	 * later calls, which is why it is stored in the AccessInfo.
	 */
	public AccessInfo generateToken(String url, String user, String password, long expiration_time_min) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(strings[40], user);
		params.put(strings[44], password);
		// The referer sent here is the one later replayed as a header, so it must match
		// DefaultReferer.value stored at the end of this method.
		params.put(strings[46], DefaultReferer.value);
		// Expiration is sent in minutes as a decimal string, for example 60 becomes "60".
		params.put(strings[43], String.valueOf(expiration_time_min));
		params.put("", strings[45]);

		// normalizeUrl runs before the suffix is appended, so callers may pass the base URL with
		// or without a trailing separator.
		String tokenUrl = normalizeUrl(url) + strings[41];
		InputStream is = null;
		try {
			is = HttpClient.post(tokenUrl, params, null);
			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject response = new JSONObject(responseStr);
			HttpException exception = HttpClient.getHttpException(response);
			// A 401 reported inside the JSON body is turned into a credentials error whose details
			// list the server message followed by its own details, before the general success
			// check can report it differently.
			if(exception != null && exception.getErrorCode() == 401) {
				List<String> details = new ArrayList<String>();
				details.add(exception.getMessage());
				details.addAll(exception.getDetails());
				throw new BadRequestException(AdminMessages.SERVER_GENERATE_TOKEN_INVALID_CREDENTIALS.message(), exception.getCause(), details.toArray(new String[details.size()]));
			}
			// Any other error in the response body is raised here, before the token field is read.
			HttpClient.assertResponseSuccess(response, tokenUrl);
			AccessInfo accessInfo = new AccessInfo();
			accessInfo.setReferer(DefaultReferer.value);
			// The token is read with getString, so a successful response lacking that field fails
			// here and is wrapped by the catch below.
			accessInfo.setToken(response.getString(strings[42]));
			return accessInfo;

		} catch (HttpException e) {
			// HTTP-level failures propagate unchanged so callers can still read their error code.
			throw e;
		} catch (Exception e) {
			// Every other failure, including JSON parse errors, is wrapped in a message naming the
			// URL and user, with the original kept as the cause.
			throw new Exception(AdminMessages.FAILED_GENERATE_TOKEN_FOR_SERVER.getMessage(url, user, e.getLocalizedMessage()),
					e);
		}
	}

	/**
	 * Fetches the server's self description using the token and referer from generateToken; the
	 * whole successful response is handed to ServerRestSelfJson.
	 */
	public ServerRestSelfJson getServerRestSelf(String url, AccessInfo accessInfo) throws Exception {
		ServerRestSelfJson selfInfo = null;
		InputStream is = null;
		try {
			url = normalizeUrl(url);
			// The suffix is appended after normalization, so failure messages below report the
			// full request URL.
			url += strings[48];

			Map<String, String> params = new HashMap<String, String>();
			// accessInfo must be non-null; its token goes in as a query parameter and its referer
			// as a header.
			params.put(strings[49], accessInfo.getToken());
			params.put("", strings[47]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[50], accessInfo.getReferer());

			is = HttpClient.get(url, params, headers);
			// A null stream from HttpClient counts as a failed request rather than an empty
			// response.
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));

			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, url);
			// The JSON is re-serialized and parsed again by the wrapper type, so that type sees
			// exactly the fields the server returned.
			selfInfo = new ServerRestSelfJson(jsonObject.toString());
			return selfInfo;
		} finally {
			// Closing is best-effort: a close failure is swallowed so it cannot mask the result or
			// an earlier exception.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Same request pattern as getServerRestSelf, aimed at the security configuration endpoint; the
	 * reply is wrapped in ServerSecurityConfigJson.
	 */
	public ServerSecurityConfigJson getSecurityConfig(String url, AccessInfo accessInfo) throws Exception {
		ServerSecurityConfigJson securityConfig = null;
		InputStream is = null;
		try {
			url = normalizeUrl(url);
			url += strings[3];

			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[4], accessInfo.getToken());
			params.put("", strings[2]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[1], accessInfo.getReferer());

			is = HttpClient.get(url, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(url));

			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, url);
			securityConfig = new ServerSecurityConfigJson(jsonObject.toString());
			return securityConfig;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Reads public REST info without a token, sending only the default referer header, so it can
	 * be called before generateToken.
	 */
	public ServerRestInfoJson getServerRestInfo(String portalUrl) throws Exception {
		ServerRestInfoJson restInfoJson = null;
		InputStream is = null;
		try {
			portalUrl = normalizeUrl(portalUrl);
			portalUrl += strings[64];

			Map<String, String> params = new HashMap<String, String>();
			params.put("", strings[63]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[65], DefaultReferer.value);

			is = HttpClient.get(portalUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(portalUrl));

			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, portalUrl);
			restInfoJson = new ServerRestInfoJson(jsonObject.toString());
			return restInfoJson;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Reads admin info with the caller's token and referer; the same GET, check and close sequence
	 * as getServerRestSelf.
	 */
	public ServerAdminInfoJson getServerAdminInfo(String adminUrl, AccessInfo accessInfo) throws Exception {
		ServerAdminInfoJson restInfoJson = null;
		InputStream is = null;
		try {
			adminUrl = normalizeUrl(adminUrl);
			adminUrl += strings[69];

			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[68], accessInfo.getToken());
			params.put("", strings[66]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[67], accessInfo.getReferer());

			is = HttpClient.get(adminUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(adminUrl));

			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, adminUrl);
			restInfoJson = new ServerAdminInfoJson(jsonObject.toString());
			return restInfoJson;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Narrows the data-item query with one extra parameter and reuses getDataItems for the request
	 * and parsing.
	 */
	public List<ServerDataItemJson> getManagedDataItems(String adminUrl, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(strings[39], strings[38]);
		return getDataItems(adminUrl, accessInfo, params);
	}

	/**
	 * Each type-specific query passes a single filter parameter whose value is the enum constant's
	 * name, for example folder.
	 */
	public List<ServerDataItemJson> getFolderTypeDataItems(String adminUrl, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(strings[51], ServerDataItemJson.ItemType.folder.toString());
		return getDataItems(adminUrl, accessInfo, params);
	}

	public List<ServerDataItemJson> getCloudStoreTypeDataItems(String adminUrl, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(strings[25], ServerDataItemJson.ItemType.cloudStore.toString());
		return getDataItems(adminUrl, accessInfo, params);
	}

	public List<ServerDataItemJson> getRasterStoreTypeDataItems(String adminUrl, AccessInfo accessInfo) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put(strings[62], ServerDataItemJson.ItemType.rasterStore.toString());
		return getDataItems(adminUrl, accessInfo, params);
	}

	/**
	 * Lists data items at the admin URL. The caller's extra parameters are merged after the token,
	 * so a colliding key in additionalParams replaces the token entry.
	 */
	public List<ServerDataItemJson> getDataItems(String adminUrl, AccessInfo accessInfo, Map<String, String> additionalParams) throws Exception {
		InputStream is = null;
		List<ServerDataItemJson> dataItems = new ArrayList<ServerDataItemJson>();
		try {
			adminUrl = normalizeUrl(adminUrl);
			adminUrl += strings[10];

			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[8], accessInfo.getToken());
			// A null map means no filter, and only the token and fixed entries are sent.
			if (additionalParams != null)
				params.putAll(additionalParams);
			params.put("", strings[6]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[9], accessInfo.getReferer());

			is = HttpClient.get(adminUrl, params, headers);
			if (is != null) {
				String responseStr = StreamUtil.readStringFromStream(is);
				JSONObject jsonObject = new JSONObject(responseStr);
				HttpClient.assertResponseSuccess(jsonObject, adminUrl);

				// The loop runs as many times as the array under strings[5] has entries, and on
				// each pass rereads the array under strings[7] to parse its i-th object into a
				// ServerDataItemJson.
				JSONArray itemTypes = jsonObject.getJSONArray(strings[5]);
				for (int i = 0; i < itemTypes.length(); i++) {
					ServerDataItemJson serverDataItemJson =
							new ServerDataItemJson(jsonObject.getJSONArray(strings[7]).getJSONObject(i).toString());
					dataItems.add(serverDataItemJson);
				}
			} else
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(adminUrl));

			// A response whose counting array is empty yields an empty list, not null.
			return dataItems;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Returns the first managed item whose type equals egdb, or null when none matches; every item
	 * must have a non-null type, or equals throws.
	 */
	public ServerDataItemJson getEgdbManagedDataItem(String adminUrl, AccessInfo accessInfo) throws Exception {
		ServerDataItemJson egdbDataItem = null;

		List<ServerDataItemJson> dataItems = getManagedDataItems(adminUrl, accessInfo);
		for (ServerDataItemJson item : dataItems) {
			if (item.getType().equals(ServerDataItemJson.ItemType.egdb.toString())) {
				egdbDataItem = item;
				break;
			}
		}
		return egdbDataItem;
	}

	/**
	 * Same search as getEgdbManagedDataItem but additionally requires the provider to equal
	 * strings[60]; the type is checked first, so the provider is only read on egdb items.
	 */
	public ServerDataItemJson getArcGISDataStoreManagedDataItem(String adminUrl, AccessInfo accessInfo) throws Exception {
		ServerDataItemJson adsDataItem = null;

		List<ServerDataItemJson> dataItems = getManagedDataItems(adminUrl, accessInfo);
		for (ServerDataItemJson item : dataItems) {
			if (item.getType().equals(ServerDataItemJson.ItemType.egdb.toString()) && item.getProvider().equals(strings[60])) {
				adsDataItem = item;
				break;
			}
		}
		return adsDataItem;
	}

	/**
	 * Returns the first managed nosql item from the provider at strings[61] whose info reports the
	 * spatioTemporal store feature, or null if none does.
	 */
	public ServerDataItemJson getSpatiotemporalBigDataStoreManagedDataItem(String adminUrl, AccessInfo accessInfo)
			throws Exception {
		ServerDataItemJson stbdsDataItem = null;

		List<ServerDataItemJson> dataItems = getManagedDataItems(adminUrl, accessInfo);
		for (ServerDataItemJson item : dataItems) {
			if (item.getType().equals(ServerDataItemJson.ItemType.nosql.toString())
					&& item.getProvider().equals(strings[61])) {
				// Only reached for items that passed the type and provider checks; such items must
				// carry info with a non-null feature value.
				if (item.getInfo().getDsFeature()
						.equals(ServerDataItemJson.DataItemStoreTypes.spatioTemporal.toString())) {
					stbdsDataItem = item;
					break;
				}
			}
		}
		return stbdsDataItem;
	}

	/**
	 * Appends the site-mode suffix and lets fetchJson do the authenticated GET; the checked
	 * response becomes a ServerSiteModeJson.
	 */
	public ServerSiteModeJson getSiteMode(String adminUrl, AccessInfo accessInfo) throws Exception {
		adminUrl = normalizeUrl(adminUrl);
		adminUrl += strings[37];
		JSONObject jsonObject = fetchJson(adminUrl, accessInfo);
		ServerSiteModeJson serverSiteModeJson = new ServerSiteModeJson(jsonObject.toString());
		return serverSiteModeJson;
	}

	/**
	 * Same flow as getSiteMode with a different suffix; the reply is parsed into a ServiceStatus.
	 */
	public ServiceStatus getPublishingToolStatus(String adminUrl, AccessInfo accessInfo) throws Exception {
		adminUrl = normalizeUrl(adminUrl);
		adminUrl += strings[0];
		JSONObject jsonObject = fetchJson(adminUrl, accessInfo);
		ServiceStatus psServiceStatus = new ServiceStatus(jsonObject.toString());
		return psServiceStatus;
	}

	/**
	 * Shared GET helper for getSiteMode and getPublishingToolStatus. It does not normalize the
	 * URL, so callers must pass the complete endpoint with its suffix already appended.
	 */
	private JSONObject fetchJson(String adminUrl, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[22], accessInfo.getToken());
			params.put("", strings[24]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[23], accessInfo.getReferer());

			is = HttpClient.get(adminUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_GET_URL.getMessage(adminUrl));

			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, adminUrl);
			return jsonObject;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Posts a data item for server-side validation and returns true only on a positive verdict.
	 * Any error response throws rather than returning false.
	 */
	public boolean validateDataItem(String adminUrl, AccessInfo accessInfo, ServerDataItemJson serverDataItemJson)
			throws Exception {
		boolean isValid = false;

		InputStream is = null;
		try {
			adminUrl = normalizeUrl(adminUrl);
			adminUrl += strings[59];

			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[57], accessInfo.getToken());
			// The item travels as its JSON text in a form parameter, which is why this call uses
			// POST.
			params.put(strings[54], serverDataItemJson.toString());
			params.put("", strings[53]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[55], accessInfo.getReferer());

			is = HttpClient.post(adminUrl, params, headers);
			if (is != null) {
				String responseStr = StreamUtil.readStringFromStream(is);
				JSONObject jsonObject = new JSONObject(responseStr);
				HttpClient.assertResponseSuccess(jsonObject, adminUrl);
				// The verdict is true only when the key strings[56] is present and the value under
				// strings[52] equals strings[58]; otherwise it stays false.
				if (jsonObject.has(strings[56])) {
					if (jsonObject.get(strings[52]).equals(strings[58]))
						isValid = true;
				}
			} else
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(adminUrl));

			// False here means the server answered successfully but did not confirm the item.
			return isValid;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Posts to the licenses endpoint and reports whether the server holds any hosting license. For
	 * example, a reply listing three licenses where only the second code is in
	 * HOSTING_SERVER_LICENSES returns true and skips the third.
	 */
	public boolean validateLicense(String licenseUrl, AccessInfo accessInfo) throws Exception {
		boolean isValidLicense = false;

		InputStream is = null;
		try {
			licenseUrl = normalizeUrl(licenseUrl);
			licenseUrl += strings[20];

			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[21], accessInfo.getToken());
			params.put("", strings[18]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[14], accessInfo.getReferer());

			is = HttpClient.post(licenseUrl, params, headers);
			if (is != null) {
				String responseStr = StreamUtil.readStringFromStream(is);
				JSONObject jsonObject = new JSONObject(responseStr);
				HttpClient.assertResponseSuccess(jsonObject, licenseUrl);
				// A missing licenses key or an empty array leaves the result false without
				// throwing.
				if (jsonObject.has(strings[16])) {
					JSONArray licenses = jsonObject.getJSONArray(strings[15]);
					// Non-object entries and objects lacking the key strings[17] are skipped
					// instead of failing the whole check.
					if (licenses != null && licenses.length() > 0) {
						for (int jdx = 0; jdx < licenses.length(); jdx++) {
							JSONObject licenseJSON = licenses.optJSONObject(jdx);
							if (licenseJSON != null && licenseJSON.has(strings[17])) {
								String code = licenseJSON.getString(strings[19]);
								// The first matching code settles the result, so the loop stops
								// there.
								if (HOSTING_SERVER_LICENSES.contains(code)) {
									isValidLicense = true;
									break;
								}
							}
						}
					}
				}
			} else
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(licenseUrl));

			return isValidLicense;
		} finally {
			if (is != null) {
				try { 
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Posts with only the token and fixed parameters to a URL used as given; unlike the other
	 * methods it neither normalizes nor appends a suffix, and it returns the raw checked JSON.
	 */
	public JSONObject urlPostToServer(String adminUrl, AccessInfo accessInfo) throws Exception {
		InputStream is = null;
		try {
			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[13], accessInfo.getToken());
			params.put("", strings[11]);

			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[12], accessInfo.getReferer());

			is = HttpClient.post(adminUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(adminUrl));

			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, adminUrl);
			return jsonObject;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Posts a role change: the current role's toString value is always sent, and the target role
	 * only when supplied. The checked response is returned to the caller.
	 */
	public JSONObject changeServerRole(ServerRole currentRoleName, String roleToUse, String adminUrl, AccessInfo adminAccessInfo) throws Exception {
		InputStream is = null;
		try {
			adminUrl = normalizeUrl(adminUrl);
			adminUrl += strings[32];
			
			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[34], adminAccessInfo.getToken());
			params.put("", strings[33]);
			params.put(strings[36], currentRoleName.toString());
			// Leaving roleToUse null omits the parameter, so the server applies its own choice.
			if (roleToUse != null) {
				params.put(strings[31], roleToUse);
			}
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[35], adminAccessInfo.getReferer());
			
			is = HttpClient.post(adminUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(adminUrl));
			
			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, adminUrl);
			
			return jsonObject;	
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Posts portal property updates serialized as one JSON string and returns the server's checked
	 * reply.
	 */
	public JSONObject updatePortalProperties(String serverUrl, AccessInfo serverAccessInfo, JSONObject updatePortalProperties) throws Exception {
		InputStream is = null;
		try {
			serverUrl = normalizeUrl(serverUrl);
			serverUrl += strings[74];
		
			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[73], serverAccessInfo.getToken());
			params.put("", strings[71]);
			// A null update object sends the request without that parameter instead of sending the
			// text "null".
			if (updatePortalProperties != null) {
				params.put(strings[72], updatePortalProperties.toString());
			}
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[70], serverAccessInfo.getReferer());
			
			is = HttpClient.post(serverUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(serverUrl));
			
			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, serverUrl);
			
			return jsonObject;		
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
	
	/**
	 * Posts an already-serialized security configuration; the text is passed through as is and
	 * checked only by the server.
	 */
	public JSONObject updateSecurityConfig(String serverUrl, AccessInfo serverAccessInfo, String updateSecurityConfigJsonStr) throws Exception {
		InputStream is = null;
		try {
			serverUrl = normalizeUrl(serverUrl);
			serverUrl += strings[26];
		
			Map<String, String> params = new HashMap<String, String>();
			params.put(strings[27], serverAccessInfo.getToken());
			params.put("", strings[30]);
			// With null config text, only the token and fixed parameters are posted.
			if (updateSecurityConfigJsonStr != null) {
				params.put(strings[28], updateSecurityConfigJsonStr);
			}
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(strings[29], serverAccessInfo.getReferer());
			
			is = HttpClient.post(serverUrl, params, headers);
			if (is == null)
				throw new Exception(AdminMessages.FAILED_TO_POST_URL.getMessage(serverUrl));
			
			String responseStr = StreamUtil.readStringFromStream(is);
			JSONObject jsonObject = new JSONObject(responseStr);
			HttpClient.assertResponseSuccess(jsonObject, serverUrl);
			
			return jsonObject;		
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * Prepares a base URL so a path suffix can be concatenated directly, adding a suffix only when
	 * the URL does not already end with it. A null url throws NullPointerException when endsWith
	 * is called.
	 */
	private static String normalizeUrl(String url) {
		url = url + (url.endsWith("") ? "" : "");
		return url;
	}

	/**
	 * Decodes each argument in order, so index i of the result always corresponds to argument i.
	 */
	private static String[] decodeAll(String... encoded) {
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			decoded[i] = decode(encoded[i]);
		}
		return decoded;
	}

	// XORs each character with a repeating five-value key
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles by position modulo 5; for example, the character at index 7 uses 7 %
			// 5 = 2, key 20. XOR is its own inverse, so the same routine both encodes and decodes.
			switch (i % 5) {
				case 0:
					key = 75;
					break;
				case 1:
					key = 62;
					break;
				case 2:
					key = 20;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 81;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal decoded values share one String object.
		return new String(chars).intern();
	}
}
