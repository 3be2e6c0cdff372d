/*
 * Turns the library-list version XML into a LibListUpdateInfo. It pulls parser events until the
 * document ends and fills one field for each version, url or desc start tag. Any other tag is
 * skipped.
 */
package com.draberex.scenelibmobile;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

public class LibListUpdateInfoParser {
	/*
	 * 解析图书馆列表的版本文件:
	 * <info><version>1</version><url>..lib_info.json</url><desc>..</desc></info>
	 */
	public static LibListUpdateInfo getUpdateInfo(InputStream is) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		LibListUpdateInfo info = new LibListUpdateInfo();
		int type = parser.getEventType();
		while (type != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if ("version".equals(name)) {
					// nextText() reads the element's text and moves past its end tag. Text that is
					// not a number makes parseInt throw to the caller.
					info.setVersion(Integer.parseInt(parser.nextText().trim()));
				} else if ("url".equals(name)) {
					info.setUrl(parser.nextText().trim());
				} else if ("desc".equals(name)) {
					// desc is kept untrimmed, unlike version and url.
					info.setDesc(parser.nextText());
				}
			}
			type = parser.next();
		}
		return info;
	}
}
