/*
 * Immutable programme entry with start and stop times, a title and a description.
 */
package com.torbeno.iptvplayer.core

data class Programme(val start: Long, val stop: Long, val title: String, val desc: String)
