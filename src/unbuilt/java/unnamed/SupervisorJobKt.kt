package unnamed

/**
 * Создаёт задание-супервизор с необязательным родителем [parent].
 */
@Suppress("FunctionName")
public fun SupervisorJob(parent: Job? = null) : ManagedJob = NonCancelingChildJob(parent)
