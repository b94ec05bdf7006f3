/*
 * Answer codes whose toString returns the stored text; most match the constant name, but
 * RABBIT_CONNECTION and SHIFT_ZONE_EVENT return shorter codes.
 */
package com.garberel.coopebombas.driver.enums

enum class TypeAnswer(private val value: String) {
    OF("OF"), OFC("OFC"), OFA("OFA"), SSI("SSI"), SSACA("SSACA"), SSCA("SSCA"), LA("LA"), SA("SA"), SRA("SRA"), SC("SC"),IM("IM"),
    CS("CS"), VP("VP"), VD("VD"), SAC("SAC"), SMA("SMA"), CCV("CCV"), UMCV("UMCV"), UMRC("UMRC"),LOGOUT("LOGOUT"),VCR("VCR"),
    RABBIT_CONNECTION ("RBC"), SHIFT_ZONE_EVENT("SZE");

    override fun toString(): String {
        return value
    }
}
