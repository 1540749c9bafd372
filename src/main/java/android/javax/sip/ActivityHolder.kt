package android.javax.sip

/** Holds the activity that a long-running helper reports back to. */
open class ActivityHolder(val activity: Any?)
