/*
 * Shows an app's screenshots full screen, one per page, with a counter of the current position out
 * of the total. The pager's adapter builds an ImageView for a page only when the pager asks for
 * it, loads its image through Picasso, and removes the view when the page is dropped. A page
 * listener keeps the counter in step as the user swipes, and the start page and first counter text
 * are set last, once the adapter is in place.
 */
package com.syleria.activities

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.squareup.picasso.Picasso
import com.syleria.R
import com.syleria.models.ScreenShot

/**
 * The screenshots of an app ("imagenes"), full screen, starting at "indice".
 */
class Gallery : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gallery)
        // A missing list becomes empty: the pager then has zero pages and the counter gets start +
        // 1 and 0.
        val screenshots = intent.getParcelableArrayListExtra<ScreenShot>("imagenes") ?: arrayListOf()
        val position = findViewById<TextView>(R.id.tv_position_gallery)
        val pager = findViewById<ViewPager>(R.id.vp_gallery)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = screenshots.size

            // instantiateItem returns the ImageView itself as the page's key, so identity is
            // enough to match a page to its view.
            override fun isViewFromObject(view: View, item: Any) = view === item

            override fun instantiateItem(container: ViewGroup, index: Int): Any {
                val image = ImageView(container.context)
                Picasso.get().load(screenshots[index].imageUrl).into(image)
                container.addView(image)
                return image
            }

            override fun destroyItem(container: ViewGroup, index: Int, item: Any) {
                container.removeView(item as View)
            }
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(index: Int) {
                // Pages count from 0 and the counter from 1: index 2 of 5 screenshots gives 3 and
                // 5.
                position.text = getString(R.string.gallery_position, index + 1, screenshots.size)
            }
        })
        val start = intent.getIntExtra("indice", 0)
        pager.currentItem = start
        // Set here as well, so the counter shows the start position before any swipe.
        position.text = getString(R.string.gallery_position, start + 1, screenshots.size)
    }
}
