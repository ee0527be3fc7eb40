/*
 * A single-method interface, so a lambda can serve as a NotifyingList's listener.
 */
package app.observable

/** Told by [NotifyingList] after each change of the list. */
fun interface ChangeListener {
    fun onChanged()
}
