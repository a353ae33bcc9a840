/*
 * Holds shared Universal Image Loader display settings, one DisplayImageOptions per kind of image.
 * Each set shows a single drawable while loading, for an empty URI and on failure, so callers
 * never see a blank view.
 */
package product.clicklabs.bistrocustomerapp.utils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import product.clicklabs.bistrocustomerapp.R;

public class UILOptions {

	/**
	 * General images: cached in memory and on disk, with EXIF orientation applied when decoding.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.placeholder)
			.showImageForEmptyUri(R.mipmap.placeholder)
			.showImageOnFail(R.mipmap.placeholder)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	/**
	 * Same caching as options, but with a rectangular profile placeholder.
	 */
	public static DisplayImageOptions profileRectOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.profile_pic_rect)
			.showImageForEmptyUri(R.mipmap.profile_pic_rect)
			.showImageOnFail(R.mipmap.profile_pic_rect)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
	/**
	 * RoundedBitmapDisplayer rounds the loaded bitmap's corners with a 120-pixel radius.
	 */
	public static DisplayImageOptions roundedOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.placeholder_circular)
			.showImageForEmptyUri(R.mipmap.placeholder_circular)
			.showImageOnFail(R.mipmap.placeholder_circular)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.displayer(new RoundedBitmapDisplayer(120))
			.build();
	/**
	 * Caching is off in memory and on disk and EXIF is ignored, so every display loads the picture
	 * again. The corners are rounded with a 130-pixel radius.
	 */
	public static DisplayImageOptions profileOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.profile_pic)
			.showImageForEmptyUri(R.mipmap.profile_pic)
			.showImageOnFail(R.mipmap.profile_pic)
			.cacheInMemory(false)
			.cacheOnDisk(false)
			.considerExifParams(false)
			.displayer(new RoundedBitmapDisplayer(130))
			.build();



    /**
     * Gift images: cached like options, with their own gift placeholder.
     */
    public static DisplayImageOptions giftOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.mipmap.bistro_gift_placeholder)
            .showImageForEmptyUri(R.mipmap.bistro_gift_placeholder)
            .showImageOnFail(R.mipmap.bistro_gift_placeholder)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .build();
}
