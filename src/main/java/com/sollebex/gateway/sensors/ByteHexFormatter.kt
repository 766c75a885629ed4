/*
 * Turns a byte into two uppercase hex digits plus a space, so a negative byte such as -1 prints
 * "FF ".
 */
package com.sollebex.gateway.sensors

object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return String.format("%02X ", b)
    }
}
