package com.peldavio.integration.twitpic;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TwitPic's answer to an upload: the id and the address of the posted picture.
 */
public class TwitPicResponse {
	public String mediaId;
	public String mediaUrl;

	/**
	 * @return the answer of a successful post, or null for any other answer
	 */
	public static TwitPicResponse parse(String pXml) {
		if (!pXml.contains("status=\"ok\"") && !pXml.contains("stat=\"ok\"")) {
			return null;
		}
		TwitPicResponse response = new TwitPicResponse();
		response.mediaId = element(pXml, "mediaid");
		response.mediaUrl = element(pXml, "mediaurl");
		return response;
	}

	private static String element(String pXml, String pName) {
		Matcher m = Pattern.compile("<" + pName + ">(.*?)</" + pName + ">", Pattern.DOTALL).matcher(pXml);
		return m.find() ? m.group(1) : null;
	}
}
