/*
 * Shows the activity_test_new_feature layout and holds no other state or logic.
 */
package com

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.valsaRia.R

class TestNewFeature : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test_new_feature)
    }

}
