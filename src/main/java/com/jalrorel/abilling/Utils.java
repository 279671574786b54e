/*
 * Builds a string of parameters that are wrapped in tag markers.
 */
package com.jalrorel.abilling;

class Utils {
	/**
	 * For example, ("", "X", "v") gives "X--BEGINvX--END"; a null or empty tag or a null value
	 * returns the input unchanged, with null turned into "".
	 */
	static final String addParamTag(String paramsTag, String paramsTagValue, String paramValue) {
		if (paramsTag == null) {
			paramsTag = new String("");
		}
		if (paramsTagValue != null && paramsTagValue.length() > 0) {
			if (paramValue != null) {
				paramsTag += paramsTagValue;
				paramsTag += "--BEGIN";
				paramsTag += paramValue;
				paramsTag += paramsTagValue;
				paramsTag += "--END";
		
			}
		}
		return paramsTag;
	}
}
