/*
 * An organization's id and display name.
 */
package com.evneto.chiyocast.data

data class Organization(val id: Long, val name: String)
