// Stand-in for the Facebook SDK 4.x's Sharer: the result of a share.
package com.facebook.share;

public interface Sharer {

	class Result {
		private final String postId;

		public Result(String postId) {
			this.postId = postId;
		}

		public String getPostId() {
			return postId;
		}
	}
}
