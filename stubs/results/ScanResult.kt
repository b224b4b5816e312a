// Stand-in for ML Kit's Barcode: the decoded value, tagged by its kind.
package results

import common.TaggedValue

class ScanResult(@JvmField val payload: TaggedValue)
