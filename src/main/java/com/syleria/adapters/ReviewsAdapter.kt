/*
 * Binds a list of Review objects, which may be null, into review rows: author, date, title,
 * formatted text and a five-star rating. Taps are reported to the listener by position. A null
 * list counts as empty.
 */
package com.syleria.adapters

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.syleria.R
import com.syleria.listeners.ReviewClickListener
import com.syleria.models.Review

/**
 * The reviews of an app; a tap on one goes to the listener.
 */
class ReviewsAdapter(
    private val reviews: ArrayList<Review>?,
    private val context: Context,
    private val listener: ReviewClickListener
) : RecyclerView.Adapter<ReviewsAdapter.ReviewViewHolder>() {

    class ReviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val username: TextView = view.findViewById(R.id.tv_username_opinion)
        val date: TextView = view.findViewById(R.id.tv_date_opinion)
        val title: TextView = view.findViewById(R.id.tv_title_opinion)
        val body: TextView = view.findViewById(R.id.tv_body_opinion)
        /**
         * The stars are kept in display order, so index 0 is the first star.
         */
        val stars: List<ImageView> = listOf(R.id.iv_star1_review, R.id.iv_star2_review, R.id.iv_star3_review,
            R.id.iv_star4_review, R.id.iv_star5_review).map { view.findViewById(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReviewViewHolder =
        ReviewViewHolder(LayoutInflater.from(context).inflate(R.layout.review, parent, false))

    override fun onBindViewHolder(holder: ReviewViewHolder, position: Int) {
        val review = reviews!![position]
        holder.username.text = review.user?.username
        // The timestamp is a string of seconds, parsed and multiplied by 1000 for milliseconds,
        // e.g. "60" becomes 60000; text that isn't a number leaves the date empty.
        holder.date.text = review.timestamp?.toLongOrNull()?.let { DateUtils.formatDateTime(context, it * 1000, 0) }
        holder.title.text = review.title
        holder.body.text = review.formattedText
        // A star is tinted amarillo when its index is below the rating and gris otherwise, so a
        // rating of 3 tints stars 0 to 2 amarillo and stars 3 and 4 gris.
        holder.stars.forEachIndexed { i, star ->
            star.setColorFilter(ContextCompat.getColor(context, if (i < review.rating) R.color.amarillo else R.color.gris))
        }
        holder.itemView.setOnClickListener { listener.onReviewClick(holder.adapterPosition) }
    }

    override fun getItemCount(): Int = reviews?.size ?: 0
}
