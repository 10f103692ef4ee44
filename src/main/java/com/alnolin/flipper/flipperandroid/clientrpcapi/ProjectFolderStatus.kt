/*
 * The project folder state on the wire, written and read by value through the shared mapper;
 * fromValue takes only "available" and "unavailable", and anything else fails the read.
 */
package com.alnolin.flipper.flipperandroid.clientrpcapi

/**
 * Whether the project folder can be used
 */
enum class ProjectFolderStatus(val value: String) {
    Available("available"),

    Unavailable("unavailable");

    companion object {
        /**
         * Case-sensitive exact match on the wire value. Any other string throws
         * IllegalArgumentException.
         */
        fun fromValue(value: String): ProjectFolderStatus = when (value) {
            "available" -> Available
            "unavailable" -> Unavailable
            else -> throw IllegalArgumentException()
        }
    }
}
