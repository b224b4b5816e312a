// Stand-in for ML Kit's Barcode (R8-renamed): the decoded value, tagged by its kind.
package results

import common.TaggedValue

class ScanResult(@JvmField val payload: TaggedValue)
