package com.alnolin.flipper.flipperandroid.projects

/**
 * The part of a project's manifest.json that importing a project reads.
 */
data class PartialProjectManifest(val id: String, val name: String)
