package runtime

import java.util.concurrent.atomic.AtomicBoolean

/** Set once the frame it belongs to has been released. */
class FrameToken : AtomicBoolean()
