package com.telvenix.zhorik

/* refreshes the rail */
internal object RefreshAfterOpen : () -> Unit {
    /**
     * OpenFolderAction hands this to MyApps.openFolder; internal so other files can use it.
     */
    override fun invoke() {
        Rail.refresh()
    }
}
