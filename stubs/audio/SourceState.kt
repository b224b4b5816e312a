// Stand-in for CameraX's audio source state (R8-renamed; a device).
package audio

class SourceState
