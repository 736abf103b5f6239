package app.teacher.languages;

/** Marker for a holder that the managers report their state through. */
interface StateChangeListener {
}
