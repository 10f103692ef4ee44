package com.alnolin.flipper.flipperandroid.helpers

import android.content.Context
import android.content.res.Configuration

import com.alnolin.flipper.flipperandroid.clientrpcapi.DeviceType
import com.alnolin.flipper.flipperandroid.clientrpcapi.PlatformType

object DeviceHelper {
    /**
     * A large or extra large screen is a tablet.
     */
    fun getDeviceType(context: Context): DeviceType {
        val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) DeviceType.Tablet else DeviceType.Phone
    }

    /**
     * ChromeOS runs Android apps with the ARC system feature.
     */
    fun getPlatformType(context: Context): PlatformType =
        if (context.packageManager.hasSystemFeature("org.chromium.arc")) PlatformType.Chrome else PlatformType.Android
}
