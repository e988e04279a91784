package tr.com.aldalia.tcv3.ttoop

/** Zero-pads this integer to [width] digits. */
internal fun Int.zpad(width: Int): String = toString().padStart(width, '0')
