/*
 * Plain constants with no fields or methods; only their names identify them.
 */
package com.garberel.coopebombas.driver.enums

enum class MessageType {
    VL, VLO, VPB, VSR, VP, VSM, VSAA, SSRQ, VCUM, VN, VD
}
