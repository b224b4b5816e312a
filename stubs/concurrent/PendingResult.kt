// Stand-in for the ListenableFuture that CameraX's code passes around.
package concurrent

interface PendingResult
