package com.telvenix.zhorik

// Виджет часов со стилем 6.
class ClockWidgetObraz : ClockWidget() { override val style = 6 }
