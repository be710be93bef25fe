/*
 * Selectable measurement bands, each with its own display label.
 */
package com.welnoro.audiotester

enum class Band(val label: String) {
    FULL("Full range"),
    SUB("Sub"),
}
