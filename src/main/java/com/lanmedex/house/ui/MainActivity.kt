package com.lanmedex.house.ui

import androidx.appcompat.app.AppCompatActivity
import com.lanmedex.house.R

/** Hosts the navigation graph; MainFragment is its start. */
class MainActivity : AppCompatActivity(R.layout.activity_main)
