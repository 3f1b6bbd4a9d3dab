package com.telvenix.zhorik

// Виджет часов Silver, стиль 1.
class ClockWidgetSilver : ClockWidget() { override val style = 1 }
