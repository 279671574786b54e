// Stand-in for the VK Android SDK's VKApi: the method groups users and friends, whose requests
// go to VKRequest.
package com.vk.sdk.api;

public class VKApi {

	public static Methods users() {
		return new Methods("users");
	}

	public static Methods friends() {
		return new Methods("friends");
	}

	/** A group of VK API methods (users.get, friends.getAppUsers, ...). */
	public static class Methods {

		private final String group;

		Methods(String group) {
			this.group = group;
		}

		public VKRequest get(VKParameters parameters) {
			return prepareRequest("get", parameters, VKRequest.HttpMethod.GET, null);
		}

		public VKRequest getAppUsers(VKParameters parameters) {
			return prepareRequest("getAppUsers", parameters, VKRequest.HttpMethod.GET, null);
		}

		public VKRequest prepareRequest(String methodName, VKParameters parameters, VKRequest.HttpMethod httpMethod, VKParser parser) {
			return new VKRequest(group + "." + methodName, parameters, httpMethod, parser);
		}
	}
}
