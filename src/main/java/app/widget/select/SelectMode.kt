/*
 * Chooses how SelectTouchListener turns a drag into selected items.
 */
package app.widget.select

/** How a drag selects: RANGE = every item between the first and the current one; PATH = each item passed over. */
enum class SelectMode {
    RANGE,
    PATH
}
