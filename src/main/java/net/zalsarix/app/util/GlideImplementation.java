/*
 * Registers the app's Glide module with default options and turns off scanning the manifest for
 * other Glide modules.
 */
package net.zalsarix.app.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class GlideImplementation extends AppGlideModule
{
	@Override
	public void applyOptions( Context context, GlideBuilder builder )
	{
		// all using default values
	}

	@Override
	public boolean isManifestParsingEnabled()
	{
		return false;
	}
}
