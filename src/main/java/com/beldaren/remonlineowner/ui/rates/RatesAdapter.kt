/*
 * Shows a paged, growing list of customer reviews in a RecyclerView and asks the host for more
 * pages as the user scrolls. setData appends each loaded page to the backing list through a
 * DiffUtil pass. onBindViewHolder fills a RatesHolder with the widget for the review's rank type,
 * a day header, branch icon and colour, an order link, a contact popup and a collapsible message.
 * When a bound row sits at offset 25 of the newest page, the adapter sets its loading flag and
 * calls NextLoader.markNextPage; setData clears that flag again, so requests and answers must
 * alternate. The adapter and every holder share one set of expanded positions, which clearData
 * empties along with the paging state.
 */
package com.beldaren.remonlineowner.ui.rates

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.beldaren.remonlineowner.BuildConfig
import com.beldaren.remonlineowner.R
import com.beldaren.remonlineowner.enums.RankType
import com.beldaren.remonlineowner.extentions.toDate
import com.beldaren.remonlineowner.extentions.toDateTime
import com.beldaren.remonlineowner.model.repositories.FilterRepository.Companion.DEFAULT_PAGE_SIZE
import com.beldaren.remonlineowner.model.sources.remote.entities.response.ReviewsResponse

import java.util.ArrayList
import java.util.Calendar
import java.util.HashSet

import timber.log.Timber

/**
 * context supplies resources and starts the browser activity; datePattern and timePattern are
 * passed to toDate for the day header and the time label.
 */
class RatesAdapter(private val context: Context, private val loader: NextLoader,
                   private val datePattern: String, private val timePattern: String)
    : RecyclerView.Adapter<RatesAdapter.RatesHolder>(){

    companion object{
        const val NO_EXPAND = 0
        const val MAY_EXPAND = 1
        const val EXPANDED = 2
    }
    /**
     * Set when a next page is requested and cleared by setData or clearData, so only one request
     * is outstanding at a time.
     */
    private var loading: Boolean = false
    /**
     * Number of non-null pages appended since the last clearData; onBindViewHolder only requests
     * more from inside the page with index pagesCount - 1.
     */
    private var pagesCount : Int = 0
    private var viewFirst :View? = null

    /**
     * setData replaces this with a new list instead of adding to it, while clearData empties it in
     * place.
     */
    private var data = ArrayList<ReviewsResponse.Data>()
    /**
     * Compares the old and the appended list by review id only, in both the identity and the
     * content check, so existing rows are reported unchanged and the appended reviews come out as
     * insertions.
     */
    class RatesDiffUtil(private val oldList: ArrayList<ReviewsResponse.Data>,
                             private val newList: ArrayList<ReviewsResponse.Data>
        ) : DiffUtil.Callback(){
            enum class PayloadKey{
                VALUE
            }
            override fun getOldListSize(): Int {
                return oldList.size
            }

            override fun getNewListSize(): Int {
                return newList.size
            }

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldList[oldItemPosition]
                val newItem = newList[newItemPosition]
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                val oldItem = oldList[oldItemPosition]
                val newItem = newList[newItemPosition]

                return oldItem.id == newItem.id
            }

            override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any?{
                return listOf(PayloadKey.VALUE)
            }
        }

    fun getFirstVisible(): View?{
        return viewFirst
    }
    /**
     * Requires viewFirst to hold a TextView; the cast throws otherwise, including when it is null.
     */
    fun getDateForToolbar(): String{
        return (viewFirst as TextView).text.toString()
    }

    /**
     * Resets paging so the next setData starts counting pages again from zero, and forgets
     * expanded messages, since their positions refer to the old list.
     */
    fun clearData(){
        data.clear()
        pagesCount = 0
        loading = false
        loadNext = true
        messagesToExpand.clear()
        notifyDataSetChanged()
    }
    /**
     * lastPage stops further requests even when reviews is null. A null page only releases the
     * loading flag and leaves pagesCount unchanged, so the same page can be requested again from
     * the trigger row. Example: 50 loaded reviews plus 20 new ones give a 70-item list whose diff
     * dispatches the 20 new rows as insertions at positions 50 to 69.
     */
    fun setData(reviews: List<ReviewsResponse.Data>?, lastPage: Boolean = false){

        if(lastPage)
            loadNext = false
        if(reviews == null) {
            loading = false
            return
        }
        val newList = arrayListOf<ReviewsResponse.Data>()
        newList.addAll(data)
        newList.addAll(reviews)
        // The diff runs against the current list before the new one is swapped in, so RecyclerView
        // receives insert notifications for the appended rows instead of a full rebind.
        val diffCallBack = RatesDiffUtil(data, newList)
        val diffResult = DiffUtil.calculateDiff(diffCallBack)
        data = newList
        diffResult.dispatchUpdatesTo(this)
        pagesCount++
        loading = false
    }


    /**
     * Holder for one review card; messagesToExpand is the adapter's own set, so toggles made here
     * are seen by the next bind of any position.
     */
    class RatesHolder(private val  itemViewIn: View, private val messagesToExpand: HashSet<Int>) : RecyclerView.ViewHolder(itemViewIn){

        /**
         * Created on the first createPopUp and reused across binds; the long-click listeners below
         * show it once it exists.
         */
        var popUpMenu : PopupMenu? = null
        private var phones = listOf<String>()
        private var names = listOf<String>()

        /**
         * phones and names are parallel lists: the item at each index gets its title from names
         * and dials the number at the same index in phones. The menu is cleared first so a
         * recycled holder shows only the current review's contacts. Each inflate of
         * R.menu.phone_number is expected to append one item, so getItem(index) addresses the one
         * just added.
         */
        fun createPopUp(phones: List<String>, names: List<String>){
            this.phones = phones
            this.names = names
            if (popUpMenu == null)
                popUpMenu = PopupMenu(itemViewOut.context, rateCard)
            popUpMenu?.let {
                it.menu.clear()
                // setForceShowIcon exists only from Android Q, so older versions skip it.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    it.setForceShowIcon(true)
                for((index, value) in names.withIndex()){
                    it.inflate(R.menu.phone_number)
                    it.menu.getItem(index).title = value
                    // With no item click listener set, the menu starts this dial intent when the
                    // item is chosen, opening the dialer with the number filled in.
                    it.menu.getItem(index).intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phones[index], null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                insertMenuItemIcons(itemView.context, it)
                }
        }
         /**
          * Does nothing unless at least one item has an icon; in that case every item gets its
          * icon replaced by a picture inside its title.
          */
         fun insertMenuItemIcons(context: Context, popupMenu: PopupMenu) {
            val menu = popupMenu.menu
            if (menu.hasIcon()) {
                (0 until menu.size()).forEach { insertMenuItemIcon(context, menu.getItem(it)) }
            }
        }
        private fun Menu.hasIcon() =
                (0 until size()).any { getItem(it).icon != null }

        /**
         * Builds a title of six spaces plus the original title, places an ImageSpan of
         * ic_call_small over the second character, then clears the item icon so the picture
         * appears only inside the text. An item without an icon gets a transparent placeholder
         * whose bounds are set the same way.
         */
        private fun insertMenuItemIcon(context: Context, menuItem: MenuItem) {
            val icon = menuItem.icon ?: ColorDrawable(Color.TRANSPARENT)
            icon.setBounds(0, 0, context.resources.getDimensionPixelSize(R.dimen.menu_item_icon_size), context.resources.getDimensionPixelSize(R.dimen.menu_item_icon_size))
            val imageSpan = ImageSpan(context, R.drawable.ic_call_small, ImageSpan.ALIGN_CENTER)
            val sb = SpannableStringBuilder("      ${menuItem.title}")
            sb.setSpan(imageSpan, 1, 2, 0)
            menuItem.title = sb
            menuItem.icon = null
        }


        /**
         * Same view as itemViewIn; the property initialisers below run in declaration order and
         * look up the card's children through it.
         */
        var itemViewOut: View = itemViewIn
        val stars: LinearLayout = itemViewOut.findViewById(R.id.stars_layout)
        val like: LinearLayout = itemViewOut.findViewById(R.id.like_layout)
        val rate: LinearLayout = itemViewOut.findViewById(R.id.rate_layout)
        val likeImg: ImageView = itemViewOut.findViewById(R.id.image_like)
        val rateNum: TextView = itemViewOut.findViewById(R.id.rank_number)
        val locationLogo: ImageView = itemViewOut.findViewById(R.id.rate_location_icon)
        val locationName: TextView = itemViewOut.findViewById(R.id.rate_location_name)
        val orderName: TextView = itemViewOut.findViewById(R.id.rate_order_number)
        /**
         * Long-pressing the message, the read-more label or the card itself all open the contact
         * popup built in createPopUp.
         */
        val reviewMessage: TextView = itemViewOut.findViewById<TextView>(R.id.rate_message_text).apply {
            setOnLongClickListener {
                Timber.d("Long Click registered!!!")
                popUpMenu?.show()
                true
            }
        }
        val reviewComplete: TextView = itemViewOut.findViewById<TextView>(R.id.rate_read_complete).apply {
            setOnLongClickListener {
                Timber.d("Long Click registered!!!")
                popUpMenu?.show()
                true
            }
        }
        val reviewTime: TextView = itemViewOut.findViewById(R.id.rate_time)
        val reviewerName: TextView = itemViewOut.findViewById(R.id.rate_client_name)
        val reviewDate: TextView = itemViewOut.findViewById(R.id.rate_date_begin)
        val rateCard: CardView = itemViewOut.findViewById(R.id.rate_card)

        init {
            itemViewOut.setOnLongClickListener {
                Timber.d("Long Click registered!!!")
                popUpMenu?.show()
                true
            }
        }

        /**
         * maxLines 10 marks the collapsed state and Int.MAX_VALUE the expanded one; a tap flips
         * between them, swaps the label and adds or removes adapterPosition in the shared set so a
         * later bind restores the same state. It is only attached to reviewMessage, which is why
         * the view is cast to TextView.
         */
        val messageListener : View.OnClickListener = View.OnClickListener {
            (it as TextView).also { textView ->
                if(textView.maxLines == 10){
                    Timber.d("Text ellip: ${textView.text}")
                    textView.maxLines = Int.MAX_VALUE
                    reviewComplete.text = itemViewOut.context.getString(R.string.button_hide_review)
                    messagesToExpand.add(adapterPosition)
                }
                else{
                    textView.maxLines = 10
                    reviewComplete.text = itemViewOut.context.getString(R.string.button_show_review)
                    messagesToExpand.remove(adapterPosition)
                }
            }
        }
        /**
         * Same toggle as messageListener, triggered from the read-more label and always acting on
         * reviewMessage.
         */
        val completeListener : View.OnClickListener = View.OnClickListener {
            if (reviewMessage.maxLines == 10){
                Timber.d("Text ellip: ${reviewMessage.text}")
                reviewMessage.maxLines = Int.MAX_VALUE
                reviewComplete.text = itemViewOut.context.getString(R.string.button_hide_review)
                messagesToExpand.add(adapterPosition)
            }
            else{
                reviewMessage.maxLines = 10
                reviewComplete.text = itemViewOut.context.getString(R.string.button_show_review)
                messagesToExpand.remove(adapterPosition)
            }
        }


    }
    override fun getItemCount(): Int {

        return data.size
    }

     /**
      * Every holder receives the same messagesToExpand instance; it is declared further down but
      * is initialised with the adapter, before any holder can be created.
      */
     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RatesHolder {
        return RatesHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_rate, parent, false), messagesToExpand)
    }
    /**
     * Cleared when setData receives lastPage, so no further page is requested until clearData.
     */
    private var loadNext : Boolean = true
    /**
     * One Calendar reused by every bind to split timestamps into day, month and year.
     */
    private val calendar =  Calendar.getInstance()
    override fun onBindViewHolder(holder: RatesHolder, position: Int) {
        Timber.d("Binding element in position $position")
        // Requests the next page only from the row at offset 25 of the newest page. Example: with
        // pagesCount 2 the row at position DEFAULT_PAGE_SIZE + 25 passes (position /
        // DEFAULT_PAGE_SIZE is 1) and calls markNextPage(3); the same offset in page one does not.
        // loading keeps repeated binds of that row from requesting twice.
        if (position % DEFAULT_PAGE_SIZE == 25 && !loading && loadNext && position / DEFAULT_PAGE_SIZE == pagesCount - 1) {
            loading = true
            loader.markNextPage(pagesCount + 1)
        }
        else Timber.d("Not marking: ${!loading} && $loadNext && $pagesCount")

        // The click handler reads from the list as it was when this item was bound
        val reviews = data
        data[position].apply {
            // Only the widget for the review's rank type is shown; any other result from
            // findByValue hides all three.
            val rankType = RankType.findByValue(this.type)
            holder.stars.visibility = if(rankType == RankType.FIVE_STARTS) View.VISIBLE else View.GONE
            holder.rate.visibility = if(rankType == RankType.NPS) View.VISIBLE else View.GONE
            holder.like.visibility = if(rankType == RankType.BINARY) View.VISIBLE else View.GONE
            when(rankType){
                RankType.BINARY ->{
                    // A rank of 0 shows the unlike image; any other value shows like.
                    if(this.rank == 0) holder.likeImg.setImageResource(R.drawable.rate_unlike)
                    else holder.likeImg.setImageResource(R.drawable.rate_like)
                }
                RankType.FIVE_STARTS -> {
                        // Colours the first rank stars yellow: rank 3 turns children 0 to 2 yellow
                        // and 3 to 4 gray. Expects at least five ImageView children in the stars
                        // layout.
                        for(i in 0..4){
                            val star = holder.stars.getChildAt(i) as ImageView
                            if(i < this.rank) star.setImageResource(R.drawable.ic_star_yellow)
                            else star.setImageResource(R.drawable.ic_star_gray)
                        }
                }
                RankType.NPS ->{
                    holder.rateNum.text = this.rank.toString()
                    // Ranks outside 1..10 set no background, so the view keeps whatever a previous
                    // bind gave it.
                    when(this.rank){
                        in 1..6 -> holder.rateNum.setBackgroundResource(R.drawable.rounded4_rectangle_filled_red)
                        in 7..8 -> holder.rateNum.setBackgroundResource(R.drawable.rounded4_rectangle_filled_yellow)
                        in 9..10 -> holder.rateNum.setBackgroundResource(R.drawable.rounded4_rectangle_filled_green100)
                    }
                }
                else ->{}
            }
            // A day header appears on a row whose calendar day differs from the row above. The
            // view tag carries a millisecond timestamp on the first row, on rows that open a new
            // day and on rows whose next row falls on another day, and is null otherwise. Example:
            // days A, A, B tag all three rows and show a header only above position 2, while A, A,
            // A tags only position 0.
            if(position != 0){
                calendar.time = data[position - 1].createdAt.toDateTime()
                val dayB = calendar.get(Calendar.DAY_OF_MONTH)
                val monthB = calendar.get(Calendar.MONTH)
                val yearB = calendar.get(Calendar.YEAR)
                calendar.time = data[position].createdAt.toDateTime()
                val dayE = calendar.get(Calendar.DAY_OF_MONTH)
                val monthE = calendar.get(Calendar.MONTH)
                val yearE = calendar.get(Calendar.YEAR)
                if (dayB != dayE || monthB != monthE || yearB != yearE){
                    // calendar holds this row's time at this point, so the header shows this
                    // review's date.
                    holder.reviewDate.text = calendar.time.time.toDate(datePattern, context = context)
                    holder.reviewDate.visibility = View.VISIBLE
                    holder.itemViewOut.tag = calendar.time.time
                }
                else {
                    holder.reviewDate.visibility = View.GONE
                    holder.itemViewOut.tag = null
                }
                // The last row has no successor and keeps the tag chosen above.
                if(data.size > position + 1){
                    calendar.time = data[position + 1].createdAt.toDateTime()
                    val dayB = calendar.get(Calendar.DAY_OF_MONTH)
                    val monthB = calendar.get(Calendar.MONTH)
                    val yearB = calendar.get(Calendar.YEAR)
                    // This row's time is loaded last so the tag written below is this review's
                    // timestamp, not the next one's.
                    calendar.time = data[position].createdAt.toDateTime()
                    val dayE = calendar.get(Calendar.DAY_OF_MONTH)
                    val monthE = calendar.get(Calendar.MONTH)
                    val yearE = calendar.get(Calendar.YEAR)
                    if (dayB != dayE || monthB != monthE || yearB != yearE ){
                        holder.itemViewOut.tag =  calendar.time.time
                    }
                }
            }
            else{
                // The first row never shows the header but is always tagged with its own
                // timestamp.
                holder.reviewDate.visibility = View.GONE
                calendar.time = data[position].createdAt.toDateTime()
                holder.itemViewOut.tag =  calendar.time.time
            }
            holder.locationName.text = this.branch.name
            holder.orderName.text = this.order.orderIdLabel
            // The click opens a URL built from a region-specific string resource plus the order
            // id; the ru flavor uses its own base address.
            holder.orderName.setOnClickListener {
                if (BuildConfig.FLAVOR_region == "ru") {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                context.resources.getString(
                                    R.string.order_show_url_remonline
                                ) + reviews[position].order.id
                            )
                        )
                    )
                } else {
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                context.resources.getString(
                                    R.string.order_show_url
                                ) + reviews[position].order.id
                            )
                        )
                    )
                }
            }
            // Resetting to the collapsed limit first keeps a recycled holder from carrying over
            // another review's expanded state.
            holder.reviewMessage.maxLines = 10
            // Blank or null text hides both the message and its read-more label.
            if(this.text.isNullOrBlank()){
                holder.reviewMessage.visibility = View.GONE
                holder.reviewComplete.visibility = View.GONE
            }
            else{
                holder.reviewMessage.visibility = View.VISIBLE
                holder.reviewMessage.text = this.text
                // Positions in the shared set are re-expanded and get the hide label and both
                // toggle listeners.
                if(messagesToExpand.contains(position)){
                    holder.reviewComplete.text = context.resources.getString(R.string.button_hide_review)
                    holder.reviewComplete.visibility = View.VISIBLE
                    holder.reviewMessage.maxLines = Int.MAX_VALUE
                    holder.reviewComplete.setOnClickListener(holder.completeListener)
                    holder.reviewMessage.setOnClickListener(holder.messageListener)
                }
                else{
                    holder.reviewComplete.text = context.resources.getString(R.string.button_show_review)
                    holder.reviewMessage.maxLines = 10
                }
                // Runs after layout, when hasEllipsis can see the laid-out lines. Truncated text
                // shows the label and enables both toggles; text that fits and is not expanded
                // hides the label and drops the listeners so taps do nothing. An expanded message
                // shows no ellipsis, so it keeps the state set above.
                holder.reviewMessage.post {
                    if(hasEllipsis(holder.reviewMessage)){
                        holder.reviewComplete.visibility = View.VISIBLE
                        holder.reviewComplete.setOnClickListener(holder.completeListener)
                        holder.reviewMessage.setOnClickListener(holder.messageListener)
                    }
                    else if(!messagesToExpand.contains(position)){
                        holder.reviewComplete.visibility = View.GONE
                        holder.reviewComplete.setOnClickListener(null)
                        holder.reviewMessage.setOnClickListener(null)
                    }
                }

            }
            // Index 0 is the manager's number, followed by each client phone; names is built in
            // the same order so the two lists line up for createPopUp.
            val phones = arrayListOf<String>()
            phones.add(this.manager.phone)
            phones.addAll(this.client.phones.map { it.phone })
            val names = arrayListOf(context.resources.getString(R.string.button_call_manager) + " (${this.manager.name})")
            names.addAll(this.client.phones.map { context.resources.getString(R.string.button_call_client) + " (${it.title})"})
            holder.createPopUp(phones, names)

                    // The time label uses timePattern, while the day header above uses
                    // datePattern.
                    holder.reviewTime.text =
                        this.createdAt.toDateTime().time.toDate(timePattern, context = context)
            holder.reviewerName.text = this.client.name
            // Icon codes 0 to 3 map to branch_type1, branch_type3, branch_type2 and branch_type4;
            // any other code leaves the image from a previous bind.
            when(this.branch.icon){
                0 -> holder.locationLogo.setImageResource(R.drawable.branch_type1)
                1 -> holder.locationLogo.setImageResource(R.drawable.branch_type3)
                2 -> holder.locationLogo.setImageResource(R.drawable.branch_type2)
                3 -> holder.locationLogo.setImageResource(R.drawable.branch_type4)
            }
            // Colour codes 0 to 11 pick br_0 to br_11 as a tint filter; any other code leaves the
            // previous filter in place.
            when(this.branch.color){
                0 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_0))
                1 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_1))
                2 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_2))
                3 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_3))
                4 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_4))
                5 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_5))
                6 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_6))
                7 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_7))
                8 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_8))
                9 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_9))
                10 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_10))
                11 -> holder.locationLogo.setColorFilter(context.resources.getColor(R.color.br_11))
            }
        }
    }

    /**
     * Adapter positions whose messages the user has expanded; keys are positions, not review ids,
     * and are only all dropped by clearData.
     */
    private val messagesToExpand = hashSetOf<Int>()

    /**
     * Returns false before the first layout pass, while layout is still null. Otherwise it checks
     * the last laid-out line: a positive ellipsis count there means characters were elided at the
     * maxLines limit.
     */
    private fun hasEllipsis(view: TextView): Boolean {
        val layout = view.layout ?: return false

        val lines = layout.lineCount
        Timber.d("Lines count: $lines")
        return lines > 0 && layout.getEllipsisCount(lines - 1) > 0
    }
    /**
     * Implemented by the host; pageNumber is pagesCount + 1, one past the pages appended so far,
     * and the host is expected to answer through setData, which clears the loading flag.
     */
    interface NextLoader{
        fun markNextPage(pageNumber: Int)
    }


}
