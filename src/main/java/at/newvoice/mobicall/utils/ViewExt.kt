/*
 * Null-tolerant View helpers that set visibility only when it differs from the current value, plus
 * a click shortcut taking a no-argument lambda.
 */
package at.newvoice.mobicall.utils

import android.view.View

fun View?.visible() {
  if (this?.visibility != View.VISIBLE) {
    this?.visibility = View.VISIBLE
  }
}

fun View?.gone() {
  if (this?.visibility != View.GONE) {
    this?.visibility = View.GONE
  }
}

fun View.onClick(action: () -> Unit) {
  this.setOnClickListener { action() }
}
