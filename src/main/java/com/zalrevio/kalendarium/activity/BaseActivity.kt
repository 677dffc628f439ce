/*
 * An open AppCompatActivity base whose onCreate only defers to the superclass.
 */
package com.zalrevio.kalendarium.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

open class BaseActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
