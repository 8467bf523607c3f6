// Stand-in for ShareSDK (cn.sharesdk.framework): a share platform (nothing is shared here).
package cn.sharesdk.framework;

public abstract class Platform {

	public abstract String getName();

	/** What one share would send; a ShareContentCustomizeCallback may change it. */
	public static class ShareParams {

		public String imagePath;
		private String text;
		private String imageUrl;

		public void setText(String text) {
			this.text = text;
		}

		public void setImageUrl(String imageUrl) {
			this.imageUrl = imageUrl;
		}
	}
}
