/*
 * File-private shorthands for the match-parent and wrap-content layout sizes.
 */
package dev.chirp.vpn

import android.view.ViewGroup

private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
private const val WRAP  = ViewGroup.LayoutParams.WRAP_CONTENT
