// Stand-in for Play services' sign-in result delivery: a service, plain; nothing is delivered.
package runnables

import outcome.SignInResult

class ResultTask(val listener: Any, val result: SignInResult, val kind: Int, val flag: Boolean) : Runnable {
    override fun run() {}
}
