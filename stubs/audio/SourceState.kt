// Stand-in for CameraX's audio source state (a device).
package audio

class SourceState
