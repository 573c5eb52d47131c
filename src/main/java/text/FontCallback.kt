/*
 * Callback receiving a loaded typeface, which may be null.
 */
package text

import android.graphics.Typeface

fun interface FontCallback { fun onFontLoaded(typeface: Typeface?) }
