package com.telvenix.zhorik

// Виджет часов со стилем 4.
class ClockWidgetNikola : ClockWidget() { override val style = 4 }
