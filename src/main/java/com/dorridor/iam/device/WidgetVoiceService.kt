package com.dorridor.iam.device

/**
 * Top-level and private, so visible only within this file.
 */
private const val WAIT_MS = 30_000L

private const val SAMPLE_RATE = 16000

private const val BIT_RATE = 24000
