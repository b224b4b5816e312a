// Stand-in for CameraX's BufferProvider (a device).
package androidx.camera.video.internal

interface BufferProvider
