package su.seltenix.control

import java.io.IOException

/** Бросается, когда фото не укладывается в лимит. */
class PhotoTooLarge(message: String) : IOException(message)
