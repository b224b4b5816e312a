package collections

/** The back callbacks, newest last. */
class CallbackStack : ArrayList<Any>()
