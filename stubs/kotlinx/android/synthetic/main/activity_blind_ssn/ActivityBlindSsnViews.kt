// Stands in for the Kotlin Android Extensions synthetic view properties of layout
// activity_blind_ssn (kotlinx.android.synthetic.main.activity_blind_ssn.*), which the served
// compiler plugin cannot generate under kotlin-maven-plugin. Only the ids BlindActivitySSN uses.
package kotlinx.android.synthetic.main.activity_blind_ssn

import android.app.Activity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.valsaRia.R

/**
 * Each access calls findViewById; the plugin caches views.
 */
val Activity.targetTemperature: TextView get() = findViewById(R.id.targetTemperature)
val Activity.upArrow: ImageView get() = findViewById(R.id.upArrow)
val Activity.downArrow: ImageView get() = findViewById(R.id.downArrow)
val Activity.up_down_arrow_layout: RelativeLayout get() = findViewById(R.id.up_down_arrow_layout)
val Activity.timingExperimentPage: RelativeLayout get() = findViewById(R.id.timingExperimentPage)
