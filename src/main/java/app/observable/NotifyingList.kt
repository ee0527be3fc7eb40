/*
 * Wraps java.util.ArrayList so that the registered ChangeListener's onChanged runs after the
 * list's add, addAll, clear, remove, removeAll, removeIf, removeRange and set calls. The listener
 * sits in one nullable field set through setListener. With null there, these calls act as plain
 * ArrayList ones. The callback runs only after the superclass call has finished, so the listener
 * sees the updated contents.
 */
package app.observable

import java.util.function.Predicate

internal class NotifyingList<E> : java.util.ArrayList<E>() {
    /**
     * Null until setListener supplies one. A later call replaces it, and passing null stops
     * notification.
     */
    private var listener: ChangeListener? = null

    @Suppress("unused")
    fun setListener(listener: ChangeListener?) {
        this.listener = listener
    }

    override fun add(element: E): Boolean {
        val result = super.add(element)
        if (listener != null) {
            listener!!.onChanged()
        }
        return result
    }

    override fun addAll(elements: Collection<E>): Boolean {
        val result = super.addAll(elements)
        if (listener != null) {
            listener!!.onChanged()
        }
        return result
    }

    override fun clear() {
        super.clear()
        if (listener != null) {
            listener!!.onChanged()
        }
    }

    override fun removeAt(index: Int): E {
        return super.removeAt(index)
    }

    override fun remove(element: E): Boolean {
        // onChanged runs whatever the returned Boolean, so removing an absent element still
        // notifies. The same holds for addAll, removeAll and removeIf.
        val result = super.remove(element)
        if (listener != null) {
            listener!!.onChanged()
        }
        return result
    }

    override fun removeAll(elements: Collection<E>): Boolean {
        val result = super.removeAll(elements)
        if (listener != null) {
            listener!!.onChanged()
        }
        return result
    }

    override fun removeIf(filter: Predicate<in E>): Boolean {
        val result = super.removeIf(filter)
        if (listener != null) {
            listener!!.onChanged()
        }
        return result
    }

    override fun removeRange(fromIndex: Int, toIndex: Int) {
        super.removeRange(fromIndex, toIndex)
        if (listener != null) {
            listener!!.onChanged()
        }
    }

    override operator fun set(index: Int, element: E): E {
        val result = super.set(index, element)
        if (listener != null) {
            listener!!.onChanged()
        }
        return result
    }
}
