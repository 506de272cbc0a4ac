package app.base

/** The activity on top comes from the app's activity stack. */
typealias TopActivityHolder = app.util.ActivityStack
