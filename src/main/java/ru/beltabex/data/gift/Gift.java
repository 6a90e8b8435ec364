/*
 * Holds one gift's id, name, visibility and group, and builds its image URLs from three base URLs
 * shared by all gifts, one per size. setGiftBaseURL fills a size's base before getGiftImageURL
 * reads it, or the replace call runs on null; an unknown size uses the small slot in both methods.
 */
package ru.beltabex.data.gift;

public class Gift{
	
	public static  final int GIFT_IMAGE_SIZE_SMALL = 0;
	public static  final int GIFT_IMAGE_SIZE_BIG = 1;
	public static  final int GIFT_IMAGE_SIZE_HUGE = 2;
	public String giftId;
	public String giftName;
	protected boolean isVisible;
	protected static String img_small_url_base;
	protected static String img_big_url_base;
	protected static String img_huge_url_base;
	public int groupId;

	public Gift(final String giftId, final String giftName, final int isVisible, final int groupId) {
		this.giftId = giftId;
		this.giftName = giftName;
		// Only the value 1 means visible; 0 or any other int gives false.
		this.isVisible = isVisible==1?true:false;
		this.groupId = groupId;
	}
	
	public boolean isVisible() {
		return isVisible;
	}
	public String getGiftImageURL(int size) {
		String giftURL = null;
		switch (size) {
		case GIFT_IMAGE_SIZE_SMALL : giftURL = img_small_url_base; break;
		case GIFT_IMAGE_SIZE_BIG   : giftURL = img_big_url_base; break;
		case GIFT_IMAGE_SIZE_HUGE  : giftURL = img_huge_url_base; break;
		default: giftURL = img_small_url_base; break;
		};
	
		// "@" in the base URL is the placeholder for the gift id
		giftURL = giftURL.replace("@", String.valueOf(giftId));
		return giftURL;
	}
	public static void setGiftBaseURL(int size, String url) {
		switch (size) {
		case GIFT_IMAGE_SIZE_SMALL : img_small_url_base = url; break;
		case GIFT_IMAGE_SIZE_BIG   : img_big_url_base = url; break;
		case GIFT_IMAGE_SIZE_HUGE  : img_huge_url_base = url; break;
		default: img_small_url_base = url; break;
		};
	}
}
