/*
 * Lets the user pick a device model by tapping its picture. setModelList fills the label and image
 * lists from the layout in matching order, gives each label its name from modelChoices and hangs
 * one shared click listener on each image. The listener clears every image's tint, then tints the
 * tapped one and copies its name into mDeviceModel.
 */
package com.valsaRia

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.Arrays

class BleTapAddDeviceSpecial : BleTapAddDevice() {
    protected val modelList: ArrayList<TextView> = ArrayList()
    protected val imageModelList: ArrayList<ImageView> = ArrayList()

    override fun onCreateHelper() {
        setContentView(R.layout.activity_ble_tap_add_device_special)
    }
    /**
     * Finds the tapped image by view id, so modelChoices, modelList and imageModelList must stay
     * index-aligned. After a tap, the tapped image is the only one left tinted.
     */
    var modelIconClicked : View.OnClickListener = View.OnClickListener{v ->
        for (iv in imageModelList){
                // A filter colour of 0 is fully transparent, which removes any earlier tint.
                iv.setColorFilter(0)
        }
        println("SSS VIEW GOT clicked:"+v.id)
        for (i in modelList.indices) {
            println("SSS name=" + modelChoices[i] + " ,image id=" + imageModelList[i].id)
            if (imageModelList[i].id == v.id) {
                mDeviceModel.text = modelChoices[i]
                imageModelList[i].setColorFilter(getColor(R.color.InputFieldTextColor))
            }}
    }
    override fun setModelList() {
        modelChoices = arrayOf("valsaRia Series", "Firebug Series")
        modelList.add(findViewById(R.id.mode1Text))
        modelList.add(findViewById(R.id.mode2Text))
        imageModelList.add(findViewById(R.id.model1))
        imageModelList.add(findViewById(R.id.model2))
        // An empty device name sends the user back out of this screen.
        if (this.deviceName.isEmpty()) {
            Log.e(TAG, "onCreate: Invalid device name received")
            this.onBackPressed()
        }
        println("SSS Array of model=" + Arrays.toString(modelChoices))
        println("SSS Array of text view =" + modelList)
        // Indexes both view lists by modelChoices, so each list must hold at least as many views
        // as there are choices; here each holds two.
        for (i in modelChoices.indices) {
            println("SSS I = " + i + " modelChoices = " + modelChoices[i])
            modelList[i].text = modelChoices[i]
            imageModelList[i].setOnClickListener(modelIconClicked)
        }
    }


}
