/*
 * Turns the server's version.xml into an UpdataInfo. It walks parser events to the end and reads
 * the text of each version, url, description and force_update start tag, passing over any other
 * tag. XML and number errors reach the caller as exceptions.
 */
package com.draberex.scenelibmobile;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class UpdataInfoParser {
	/*
	 * 解析服务器返回的version.xml:
	 * <info><version>2</version><url>..apk</url><description>..</description><force_update>false</force_update></info>
	 */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		UpdataInfo info = new UpdataInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("version".equals(name)) {
					// If the tag is absent, the version stays 0.
					info.setVersion(Integer.parseInt(parser.nextText().trim()));
				} else if ("url".equals(name)) {
					info.setUrl(parser.nextText().trim());
				} else if ("description".equals(name)) {
					info.setDescription(parser.nextText());
				} else if ("force_update".equals(name)) {
					// parseBoolean ignores case and gives false for anything but "true", so "True"
					// gives true and "yes" gives false.
					info.setForceUpdate(Boolean.parseBoolean(parser.nextText().trim()));
				}
			}
			type = parser.next();
		}
		return info;
	}
}
