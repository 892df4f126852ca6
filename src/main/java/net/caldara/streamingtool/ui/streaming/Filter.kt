/*
 * Filter choices the streaming view model can hold, starting at NORMAL.
 */
package net.caldara.streamingtool.ui.streaming

enum class Filter {
    NORMAL,
    BEAUTY,
    GRAY,
    MOSAIC,
    SPIRAL,
}
