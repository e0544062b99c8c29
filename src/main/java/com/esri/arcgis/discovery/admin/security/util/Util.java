/*
 * Provides static helpers for admin setup: running an XML string through an optional XSLT
 * stylesheet, replacing matching lines in a text file, encrypting or decrypting one entry of a
 * string map in place, and splitting a JDBC URL that lists several servers into one URL per
 * server. Literal text the methods need comes from the STRINGS table, which the static initializer
 * fills when the class loads. The public flag and SiteManager.flowState are static state shared
 * with other classes, and both change how the loops run.
 */
package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class Util
{
	/**
	 * Filled once by the static initializer and indexed directly by the methods below, so it must
	 * keep at least ten entries.
	 */
	private static final String[] STRINGS;
	// when set, loops stop after their first pass
	public static boolean flag;

	/**
	 * Returns null for null input. Otherwise it parses the XML, transforms it, and returns the
	 * output as a string.
	 */
	public static String transformXML(String inXML, String inStyleSheet)
	  throws Exception
	{
		if (inXML == null) return null;
		FileInputStream xsltFile=null;
		try
		{
			Document doc=XMLUtil.openXMLDocument(inXML);
			TransformerFactory tFactory=TransformerFactory.newInstance();

			StreamSource source=null;
			StreamResult result=null;
			StringWriter sw=null;

			sw=new StringWriter();
			result=new StreamResult(sw);

			// Without a stylesheet the factory's default transformer is used, which copies the
			// parsed document to the output unchanged.
			if (inStyleSheet != null)
			{
				xsltFile=new FileInputStream(inStyleSheet);
				source=new StreamSource(xsltFile);
			}
			Transformer transformer=null;
			if (source != null)
				transformer=tFactory.newTransformer(source); else {
				transformer=tFactory.newTransformer();
			}
			// Two output properties are set as name/value pairs taken from the string table. They
			// apply whether or not a stylesheet was given.
			transformer.setOutputProperty(STRINGS[6], STRINGS[8]);
			transformer.setOutputProperty(STRINGS[9], STRINGS[7]);

			DOMSource domSource=new DOMSource(doc);
			transformer.transform(domSource, result);
			return sw.toString();
		} catch (Exception e) {
			throw e;
		} finally {
			// The stylesheet stream is closed even when parsing or transforming throws; the
			// exception is rethrown unchanged.
			if (xsltFile != null) xsltFile.close();
		}
	}

	/**
	 * Processes the file a line at a time, so regex matches cannot span lines.
	 */
	public static void replaceTextInFile(String fileName, String regex, String replacement) throws Exception
	{
		BufferedReader reader=null;
		BufferedWriter writer=null;
		try {
			reader=new BufferedReader(new FileReader(fileName));

			// Output goes to a side file first, and the original is replaced only after both
			// streams are closed.
			String tmpfileName = fileName + STRINGS[5];
			writer=new BufferedWriter(new FileWriter(tmpfileName, false));	
			String line=null;

			Pattern p=Pattern.compile(regex);
			Matcher m=null;

			for (line=reader.readLine(); line != null; line=reader.readLine())
			{
				m=p.matcher(line);
				try {
					if (m.find())
					{
						// A matching line is replaced whole by replacement, not just the matched
						// part. Every written line ends in "\n", whatever line endings the input
						// had.
						writer.write(replacement);
						writer.write("\n");
						// With flag clear, the original line is dropped. With flag set, flowState
						// is bumped, the original line is written after the replacement, and the
						// loop ends after that first line.
						if (!flag)
							continue;
						SiteManager.flowState++;
					}
				}
				catch (Exception e) {
					throw e;
				}
				writer.write(line);
				writer.write("\n");
				if (flag)
					break;
			}

			reader.close();
			reader=null;
			writer.close();
			writer=null;

			// Copies the file named fileName plus STRINGS[4] over fileName, overwriting it.
			FileUtil.copyFile(fileName + STRINGS[4], fileName, true); } catch (Exception e) {
			// Any failure, including one from the copy, is rewrapped as a plain Exception whose
			// message includes the file name and the cause's message.
			throw new Exception(STRINGS[3] + fileName + " " + e.getMessage());
		}
		finally {
			// Streams are nulled after a normal close, so this cleanup only closes what an
			// exception left open.
			if (reader != null)
			{
				reader.close();
				reader=null;
			}
			if (writer != null)
			{
				writer.close();
				writer=null;
			}
		}
	}

	/**
	 * Does nothing if props is null or lacks key.
	 */
	public static void encryptKey(Map<String, String> props, String key, Cryptographer cg) {
		if (props == null)
			return;
		if (props.containsKey(key))
		{
			String val=props.get(key);
			try {
				val = cg.encrypt(val);
				props.put(key, val);
			}
			catch (Exception e)
			{
				// the value is left unchanged if encryption fails
			}
		}
	}

	/**
	 * The same no-op rules as encryptKey apply: a null map or a missing key leaves everything as
	 * it is.
	 */
	public static void decryptKey(Map<String, String> props, String key, Cryptographer cg)
	{
		if (props == null)
			return;
		if (props.containsKey(key))
		{
			String val=props.get(key);
			try {
				val = cg.decrypt(val);
				props.put(key, val);
			}
			catch (Exception e)
			{
				// the value is left unchanged if decryption fails
			}
		}
	}

	/**
	 * Always returns a non-empty list.
	 */
	public static List<String> splitJDBCUrlsIntoServers(String url)
	{
		List<String> serverList=new ArrayList<String>();

		// If either marker check fails, the whole url is returned as its only entry.
		if ((!url.contains("")) || (!url.contains(STRINGS[1])))
		{
			serverList.add(url);
			return serverList;
		}

		int serverTypeIndex=url.indexOf(STRINGS[0]);
		String db_url_prefix=url.substring(0, serverTypeIndex);

		// The server segment runs from two characters past the STRINGS[0] marker up to the next
		// delimiter, which is searched for starting three characters past the marker.
		String servers=url.substring(serverTypeIndex + 2, 
		  url.indexOf("", serverTypeIndex + 3));

		// The suffix starts at that same delimiter, so the delimiter stays part of every built
		// URL.
		String db_url_suffix=url.substring(url.indexOf("", serverTypeIndex + 3));

		String[] serverArray=servers.split("");
		int count=serverArray.length;
		for (int j=0; j < count; ++j)
		{
			String serverEntry=serverArray[j];
			// Each entry becomes prefix, STRINGS[2], trimmed entry, then suffix. For example,
			// three entries give three URLs in input order.
			String newServer=db_url_prefix + STRINGS[2] + serverEntry.trim() + db_url_suffix;
			serverList.add(newServer);
			if (flag)
				break;
		}
		return serverList;
	}
	static {
	    // the string table is stored XOR-encoded with a five-value rolling key
	    String[] encoded = { "", "", "", "", "", "", "", "", "", "" };
	    STRINGS = new String[10];
	    for (int i = 0; i < encoded.length; i++) {
	        char[] chars = encoded[i].toCharArray();
	        for (int j = 0; j < chars.length; j++) {
	            char c = chars[j];
	            // The key byte depends only on the character's position. For example, j = 7 gives
	            // 7 % 5 = 2 and uses the third constant.
	            switch (j % 5) {
	                case 0:
	                    c = (char) (c ^ 0x25);
	                    break;
	                case 1:
	                    c = (char) (c ^ 0x75);
	                    break;
	                case 2:
	                    c = (char) (c ^ 0xc);
	                    break;
	                case 3:
	                    c = (char) (c ^ 0x3b);
	                    break;
	                default:
	                    c = (char) (c ^ 0x11);
	            }
	            chars[j] = c;
	        }
	        // Interning lets equal entries share one String instance with matching literals.
	        STRINGS[i] = new String(chars).intern();
	    }
	}
}
