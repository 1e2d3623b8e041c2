/*
 * Wraps a single ProjectOwner value in an immutable data class.
 */
package com.evneto.chiyocast

import com.evneto.chiyocast.data.ProjectOwner

data class CreateProjectTarget(val owner: ProjectOwner)
