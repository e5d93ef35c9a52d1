package ir.ixtanex.android.data.repository

/** Thrown when E2EE unlock fails. */
class E2eeUnlockFailedException(message: String) : Exception(message)
