package com.telvenix.zhorik

class PickLabAction(private val activity: KartaActivity) : () -> Unit {
    override fun invoke() = activity.pickLab.launch("image/*")
}
