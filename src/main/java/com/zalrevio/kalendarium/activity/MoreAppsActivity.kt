/*
 * Shows a screen listing other apps, each row built from four string arrays in resources, and
 * opens a store page when a row is tapped. onCreate applies the saved theme before inflating the
 * layout, sets up the toolbar (background color, up navigation, font) and attaches a vertical
 * list. The adapter copies the arrays once when it is built and binds each row by position,
 * loading the icon by resource name or falling back to a random solid color. A tap tries the row's
 * store details page first and a developer page only when nothing handles that.
 */
package com.zalrevio.kalendarium.activity

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrevio.kalendarium.R
import com.zalrevio.kalendarium.util.CustomizationHelper

class MoreAppsActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; it stays null if the layout has no toolbar id, and the toolbar steps
     * then do nothing through their safe calls.
     */
    var mToolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        // The theme must be set before setContentView so the inflated views take its attributes;
        // views inflated earlier would keep the manifest theme.
        this.setTheme(CustomizationHelper.getCurrentThemeResId(context))
        setContentView(R.layout.activity_more_apps)
        mToolbar = findViewById(R.id.toolbar)
        setupToolbar()

        val listApps: RecyclerView? = findViewById(R.id.listApps)
        // Without a layout manager the RecyclerView lays out no rows.
        listApps?.setLayoutManager(LinearLayoutManager(context))
        listApps?.setAdapter(MoreAppsAdapter())
    }

    private fun setupToolbar() {
        // This must come first, because the supportActionBar used on the next lines is the one
        // this call installs.
        setSupportActionBar(mToolbar)
        mToolbar?.setBackgroundColor(CustomizationHelper.getBackgroundColor(this))
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Tapping the navigation icon acts like the back button.
        mToolbar?.setNavigationOnClickListener { onBackPressed() }

        updateToolbarFont()
    }

    private fun updateToolbarFont() {
        val fontPref = CustomizationHelper.getFontPref(this)
        // Typeface.create takes a family name here, so the stored preference is read as a font
        // family such as a system family name.
        val typeface = Typeface.create(fontPref, Typeface.NORMAL)
        val toolbar = mToolbar
        if (toolbar != null) { // condition to ensure mToolbar is not null
            // Only the toolbar's direct TextView children present at this moment change font;
            // views added later keep the old one.
            for (i in 0 until toolbar.childCount) {
                val view = toolbar.getChildAt(i)
                if (view is TextView) {
                    view.typeface = typeface
                }
            }
        }
    }


    inner class MoreAppsAdapter : RecyclerView.Adapter<MoreAppsAdapter.ViewHolder>() {
        val titles: ArrayList<String>
        val descs: ArrayList<String>
        val pkgs: ArrayList<String>
        val icons: ArrayList<String>

        /**
         * Each list copies its array in order, and entry i of every array describes the same app,
         * so the four arrays must stay in the same order.
         */
        init {
            titles = ArrayList()

            if (resources != null) {
                val items: Array<String> = resources.getStringArray(R.array.more_apps_titles)
                if (items != null) {
                    for (i in items) {
                        titles.add(i)
                    }
                }
            }

            descs = ArrayList()

            if (resources != null) {
                val items: Array<String> =
                    resources.getStringArray(R.array.more_apps_desc)
                if (items != null) {
                    for (i in items) {
                        descs.add(i)
                    }
                }
            }

            icons = ArrayList()

            if (resources != null) {
                val items: Array<String> =
                    resources.getStringArray(R.array.more_apps_icon_names)
                if (items != null) {
                    for (i in items) {
                        icons.add(i)
                    }
                }
            }

            pkgs = ArrayList()

            if (resources != null) {
                val items: Array<String> =
                    resources.getStringArray(R.array.more_apps_packages)
                if (items != null) {
                    for (i in items) {
                        pkgs.add(i)
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView: View = layoutInflater.inflate(R.layout.item_more_apps, parent, false)
            return ViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            // The row count follows the titles only; the other lists may be shorter and are
            // bounds-checked in onBindViewHolder.
            return titles.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val pos = holder.adapterPosition
            // Each field is set only when its list reaches this position; otherwise a recycled
            // holder keeps what it showed before.
            if (pos < pkgs.size) {
                holder.url = pkgs[pos]
            }
            if (pos < titles.size) {
                holder.title?.text = titles[pos]
            }
            if (pos < descs.size) {
                holder.desc?.text = descs[pos]
            }
            // A new color is drawn on every bind, so a row without an icon changes color each time
            // it is rebound.
            val drawable = ColorDrawable(getRandomColor())
            if (pos < icons.size) {
                // getIdentifier returns 0 when no drawable has that name, which sends the row to
                // the color fallback below.
                val id = resources?.getIdentifier(
                    icons[pos],
                    "drawable",
                    "com.zalrevio.kalendarium"
                )
                // Fall back to a random color when the icon resource is missing
                if (id != null && id > 0) {
                    holder.icon?.setImageResource(id)
                } else {
                    holder.icon?.setImageDrawable(drawable)
                }
            } else {
                holder.icon?.setImageDrawable(drawable)
            }
        }

        /**
         * Looks up the row's three views once per holder; any of them may be null if the layout
         * lacks that id, and then it is skipped.
         */
        inner class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
            val title: TextView? = itemView.findViewById(R.id.app_title)
            val desc: TextView? = itemView.findViewById(R.id.app_description)
            val icon: ImageView? = itemView.findViewById(R.id.app_logo)
            /**
             * The package id is read when the row is tapped, not when the listener is made, so the
             * single listener set in init follows every rebinding.
             */
            var url: String? = null

            init {
                // The row's store page is tried first and the developer page only when nothing
                // handles the first intent; when nothing handles that either, the tap does nothing.
                itemView.setOnClickListener {
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=$url")
                            )
                        )
                    } catch (anfe: ActivityNotFoundException) {
                        runCatching { startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/developer?id=Akstar+Mobile")
                            )
                        ) }
                    } catch (e: Exception) {
                        // Other failures of the first launch are printed, and the developer page
                        // is not tried.
                        e.printStackTrace()
                    }
                }
            }
        }
    }



    /**
     * Opens this app's own store page, with the same developer-page fallback as a row tap.
     */
    private fun rateUs() {
        try {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=com.zalrevio.kalendarium")
                    )
                );
        } catch (anfe: ActivityNotFoundException) {
            runCatching { startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Akstar+Mobile")
                )
            ) }
        }
    }

    companion object {
        /**
         * Static entry point for other screens; a null context starts nothing.
         */
        fun startActivity(base: Context?) {
            base?.startActivity(Intent(base, MoreAppsActivity::class.java));
        }

        /**
         * Each channel is Math.random() in [0, 1) times 256, truncated, so it lies in 0..255; for
         * example 0.999 gives 255.744, which becomes 255. Alpha 255 makes the color fully opaque.
         */
        private fun getRandomColor(): Int {
            return Color.argb(
                255,
                (Math.random() * 256.0).toInt(),
                (Math.random() * 256.0).toInt(),
                (Math.random() * 256.0).toInt()
            )
        }
    }
}
