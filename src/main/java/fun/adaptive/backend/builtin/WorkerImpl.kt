/*
 * Abstract base for a suspending worker: subclasses supply fragment and logger and implement run.
 */
package `fun`.adaptive.backend.builtin

import `fun`.adaptive.backend.BackendFragment
import `fun`.adaptive.log.AdaptiveLogger
import `fun`.adaptive.service.transport.ServiceImplFactory
import kotlinx.coroutines.CoroutineScope

// Set scope, logger and adapter before run.
public abstract class WorkerImpl<T> {
  public abstract var fragment: BackendFragment?
  public abstract var logger: AdaptiveLogger
  /**
   * Lateinit, so reading it before assignment throws UninitializedPropertyAccessException.
   */
  public lateinit var scope: CoroutineScope
  public var adapter: ServiceImplFactory? = null
  public abstract suspend fun run()
}
