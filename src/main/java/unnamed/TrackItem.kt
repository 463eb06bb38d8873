// One audio or subtitle track as the player lists it: label, selected, language, and the action that selects it.
package unnamed

class TrackItem(val label: String, val selected: Boolean, val language: String, val select: () -> Unit)
