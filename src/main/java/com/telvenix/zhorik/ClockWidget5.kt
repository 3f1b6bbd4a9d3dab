package com.telvenix.zhorik

// Виджет часов со стилем 3.
class ClockWidget5 : ClockWidget() { override val style = 3 }
