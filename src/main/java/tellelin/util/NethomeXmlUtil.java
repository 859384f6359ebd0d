/*
 * Reads settings from a configuration tree to decide how an HTTP response is handled. It checks
 * whether a user agent matches, reads a remove flag, and sets the content type and headers. Each
 * method finds the given folder's children by a fixed name and reads their "value" node;
 * settingHeader also reads "name" and "addFileName".
 */
package tellelin.util;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletResponse;

import jp.kitec.lib.util.ObjectFolderUtil;
import jp.kitec.lib.util.tree.ObjectFolder;
import jp.kitec.lib.util.tree.ObjectNode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NethomeXmlUtil {
	
	public static final String CONFIG_PATH = "nethome.xml";
	private static final Log mLog = LogFactory.getLog(NethomeXmlUtil.class);

	public static boolean matchUserAgent(ObjectFolder parentFolder,
			String userAgent) {
		Collection<ObjectFolder> userAgentFolders = ObjectFolderUtil
				.findChildFolders(parentFolder, 1, "userAgent");
		for (Iterator<ObjectFolder> iterator = userAgentFolders.iterator(); iterator
				.hasNext();) {
			ObjectFolder userAgentFolder = iterator.next();
			ObjectNode valueNode = userAgentFolder.findNode("value");
			// The value is a regular expression that must match the whole user agent, so
			// ".*iPhone.*" matches an iPhone agent but "iPhone" alone does not; the first match
			// logs and wins.
			if(userAgent.matches(valueNode.getObject().toString())){
				mLog.info("matched userAgent[" + valueNode.getObject().toString() + "]");
				return true;
			}
		}
		return false;
	}
	
	public static boolean matchRemove(ObjectFolder parentFolder) {
		Collection<ObjectFolder> removeFolders = ObjectFolderUtil
				.findChildFolders(parentFolder, 1, "remove");
		Iterator<ObjectFolder> iterator = removeFolders.iterator();
		// At least one remove folder must exist, since next() on an empty iterator throws; only
		// the first is read.
		ObjectFolder removeFolder = iterator.next();
		ObjectNode valueNode = removeFolder.findNode("value");
		// Boolean.valueOf is true only for "true" in any letter case; any other text gives false.
		if (Boolean.valueOf(valueNode.getObject().toString())) {
			return true;
		} else {
			return false;
		}
	}

	public static void settingContentType(ObjectFolder parentFolder,
			HttpServletResponse response) {
		Collection<ObjectFolder> contentFolders = ObjectFolderUtil
				.findChildFolders(parentFolder, 1, "contentType");
		// With no contentType folder the response's content type is left as it was.
		if (contentFolders.isEmpty()) {
			return;
		}
		ObjectFolder contentFolder = contentFolders.iterator().next();
		ObjectNode valueNode = contentFolder.findNode("value");
		String contentType = ObjectNode.getNodeString(valueNode);
		response.setContentType(contentType);
		
		mLog.info("ContentType[" + contentType + "]");
	}

	public static void settingHeader(ObjectFolder parentFolder,
			HttpServletResponse response, String fileName) {
		Collection<ObjectFolder> headerFolders = ObjectFolderUtil
				.findChildFolders(parentFolder, 1, "header");
		for (Iterator<ObjectFolder> it = headerFolders.iterator(); it.hasNext();) {
			ObjectFolder headerFolder = it.next();
			ObjectNode nameNode = headerFolder.findNode("name");
			ObjectNode valueNode = headerFolder.findNode("value");
			ObjectNode addFileNameNode = headerFolder.findNode("addFileName");
			// 値をStringに対応するメソッドで取得する
			String headerName = ObjectNode.getNodeString(nameNode);
			boolean addFileName = Boolean.parseBoolean(ObjectNode
					.getNodeString(addFileNameNode));
			// With value "attachment; filename=", addFileName "true" and fileName "a.csv", the
			// header becomes "attachment; filename=a.csv".
			String headerValue = ObjectNode.getNodeString(valueNode)
					+ (addFileName ? fileName : "");
			// setHeader replaces an earlier value, so a later folder with the same header name
			// wins.
			response.setHeader(headerName, headerValue);
		}
	}

}
