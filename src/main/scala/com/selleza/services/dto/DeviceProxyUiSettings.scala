/*
 * Carries a device's proxy URL, operating system and usingConAg flag.
 */
package com.selleza.services.dto

import com.selleza.storage.entities.Device

case class DeviceProxyUiSettings(url: String, os: Device.DeviceOs, usingConAg: Boolean)
