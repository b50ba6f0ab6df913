/*
 * Lists the environment editor variants that EnvironmentFragmentRouter picks from, with
 * UNSUPPORTED as the fallback.
 */
package com.syravio.temon_set.ui.activity.fragment

enum class EnvironmentEditorKind {
    EXTERNAL_TEMP_BOARD,
    M10X,
    DW105,
    ADH815_SK918,
    EASY_TOUCH,
    UNSUPPORTED
}
