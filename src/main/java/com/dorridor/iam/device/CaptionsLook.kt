/*
 * Lists the three states a captions indicator can report: on, off or none.
 */
package com.dorridor.iam.device

enum class CaptionsLook { ON, OFF, NONE }
