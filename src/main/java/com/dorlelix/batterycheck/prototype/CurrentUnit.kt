/*
 * Tells whether raw current readings are in microamps or milliamps.
 */
package com.dorlelix.batterycheck.prototype

enum class CurrentUnit { MICROAMPS, MILLIAMPS }
