/*
 * Value holder for one Int and three Floats, with data-class equality, copy and componentN.
 */
package com.telvenix.zhorik

internal data class Quad(val a: Int, val b: Float, val c: Float, val d: Float)
