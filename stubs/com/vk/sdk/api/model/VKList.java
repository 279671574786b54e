// Stand-in for the VK Android SDK's VKList: the models of the items of an answer's response array.
package com.vk.sdk.api.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class VKList<T> extends ArrayList<T> {

	public VKList(JSONObject from, Class<? extends T> clazz) {
		JSONArray items = from.optJSONArray("response");
		for(int i = 0; items != null && i < items.length(); i++) {
			try {
				add(clazz.getConstructor(JSONObject.class).newInstance(items.getJSONObject(i)));
			} catch(Exception e) {
				throw new IllegalArgumentException("item " + i + " is no " + clazz.getSimpleName(), e);
			}
		}
	}
}
