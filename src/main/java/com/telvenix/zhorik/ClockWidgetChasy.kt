package com.telvenix.zhorik

// Виджет часов со стилем 5.
class ClockWidgetChasy : ClockWidget() { override val style = 5 }
