/*
 * Marker interface with no members, held optionally by WorkerImpl.fragment.
 */
package `fun`.adaptive.backend

public interface BackendFragment
