package audio

/** A change of audio route, e.g. a headset plugged in. */
class AudioRouteEvent(val deviceName: String)
