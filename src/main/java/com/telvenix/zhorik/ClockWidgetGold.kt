package com.telvenix.zhorik

// Виджет часов Gold, стиль 2.
class ClockWidgetGold : ClockWidget() { override val style = 2 }
