// Stand-in for androidx.concurrent's CallbackToFutureAdapter pieces (R8-renamed).
package callbacks

class FutureCompleter

interface FutureResolver {
    fun attachCompleter(completer: FutureCompleter): Any?
}
