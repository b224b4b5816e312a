// Stand-in for androidx.concurrent's CallbackToFutureAdapter pieces.
package callbacks

class FutureCompleter

interface FutureResolver {
    fun attachCompleter(completer: FutureCompleter): Any?
}
