package com.telvenix.zhorik

/**
 * Детский главный экран: MainActivity передаёт сюда управление, а сам экран (чат, колонка плиток,
 * верхний ряд) строит код MainActivity.
 */
class KidsActivity : MainActivity()
