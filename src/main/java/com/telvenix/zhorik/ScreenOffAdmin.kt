package com.telvenix.zhorik

import android.app.admin.DeviceAdminReceiver

/** Администратор устройства для гашения экрана (политика force-lock, xml/device_admin). */
class ScreenOffAdmin : DeviceAdminReceiver()
