/*
 * Every public method funnels into request and differs only in the placeholder and radius it
 * passes. Only the placeholder overload sets a placeholder, and only the radius overloads can
 * round corners. request builds one Glide request per call, tied to the application context, and
 * hands it to the view.
 */
package app.util

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import android.graphics.drawable.Drawable

/**
 * Loads the app's pictures (app logos, ad banners, folder images) from their addresses into image
 * views with Glide. A radius (in dp) crops the picture and rounds its corners; a placeholder shows
 * while it loads and stays when it fails. A null view loads nothing; a null address leaves the
 * placeholder (or an empty view).
 */
object ImageLoader {

    /** The same loader, for callers that write ImageLoader.instance. */
    @JvmField
    val instance: ImageLoader = this

    /**
     * JvmOverloads gives Java callers a three-argument form, with radius 0.
     */
    @JvmOverloads
    fun loadImage(context: Context?, url: String?, imageView: ImageView?, radius: Int = 0) {
        request(context, url, imageView, null, radius)
    }

    fun loadImage(context: Context?, url: String?, placeholder: Int?, imageView: ImageView?) {
        request(context, url, imageView, placeholder, 0)
    }

    fun load(context: Context?, url: String?, imageView: ImageView?, radius: Int = 0) {
        request(context, url, imageView, null, radius)
    }

    fun loadRoundedImage(context: Context?, url: String?, imageView: ImageView?, radius: Int) {
        request(context, url, imageView, null, radius)
    }

    fun loadIcon(context: Context?, url: String?, imageView: ImageView?, radius: Int) {
        request(context, url, imageView, null, radius)
    }

    /** The floating ad: the whole picture, uncropped. */
    fun loadFloatingImage(context: Context?, url: String?, imageView: ImageView?) {
        request(context, url, imageView, null, 0)
    }

    /** An animated picture plays as it loads (Glide decodes a GIF address as an animation). */
    fun loadGifImage(context: Context?, url: String?, imageView: ImageView?) {
        request(context, url, imageView, null, 0)
    }

    private fun request(context: Context?, url: String?, imageView: ImageView?, placeholder: Int?, radius: Int) {
        val view = imageView ?: return
        // Glide.with on the application context uses the app-wide request manager, which does not
        // follow any screen's lifecycle. The view's own context is the fallback.
        val ctx = (context ?: view.context).applicationContext ?: view.context
        var builder: RequestBuilder<Drawable> = Glide.with(ctx).load(url)
        if (placeholder != null) {
            // The same resource serves as the error image, so a failed load leaves the placeholder
            // in place.
            builder = builder.placeholder(placeholder).error(placeholder)
        }
        if (radius > 0) {
            // The radius is in dp: 8 dp at density 3 gives 24 px. coerceAtLeast(1) keeps the pixel
            // radius passed to RoundedCorners above zero.
            val px = (radius * view.resources.displayMetrics.density + 0.5f).toInt()
            // CenterCrop runs first, so the picture fills the view before its corners are rounded.
            // A radius of 0 skips both, leaving the picture uncropped.
            builder = builder.transform(CenterCrop(), RoundedCorners(px.coerceAtLeast(1)))
        }
        builder.into(view)
    }
}
