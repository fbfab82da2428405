/*
 * Shared SCP/1 constants; MAX_FRAME is 5 MiB, that is 5,242,880 bytes.
 */
package su.seltenix.control

object ScpConst {
    const val VERSION: Int = 1
    const val MAX_FRAME = 5 * 1024 * 1024
    const val TRANSCRIPT_TAG: String = "SCP1"
    const val KEY_INFO = "SCP1 v1 keys"
}
