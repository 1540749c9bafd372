package app.voice

/** Holds the activity that a long-running helper reports back to. */
class ActivityHolder(val activity: Any?)
