/*
 * Lifecycle states a location lookup passes through, from idle to a result or a failure.
 */
package com.obvovik.guanjiwaiqin.util.location

enum class LocateState { IDLE, LOCATING, OK, DENIED, FAILED }
