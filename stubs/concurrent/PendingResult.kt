// Stand-in for the ListenableFuture that CameraX's R8-merged code passes around.
package concurrent

interface PendingResult
